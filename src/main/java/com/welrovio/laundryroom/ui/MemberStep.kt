/*
 * Three states: two plain singletons and Reason, which carries a kind string.
 */
package com.welrovio.laundryroom.ui

internal sealed interface MemberStep {
    object Block : MemberStep
    object Menu : MemberStep
    data class Reason(val kind: String) : MemberStep
}
