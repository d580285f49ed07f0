/*
 * Models an admin edit on one machine as one of four cases, each exposing the targeted machine, so
 * an exhaustive when over AdminInput must handle every case.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.AdminMachine

/**
 * An admin edit started on a single [machine].
 */
internal sealed interface AdminInput { val machine: AdminMachine
    data class Broken(override val machine: AdminMachine) : AdminInput
    data class Mark(override val machine: AdminMachine, val change: Boolean) : AdminInput
    data class Name(override val machine: AdminMachine) : AdminInput
    data class MarkInUse(override val machine: AdminMachine) : AdminInput
}
