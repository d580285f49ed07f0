/*
 * Each function assigns its second argument to the given Compose MutableState, so composables
 * reading that state recompose with the new value.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState

// Setters that write values into mutable state slots used by the board screens.

internal fun boardScreenLambda3(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun boardScreenLambda11(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun boardScreenLambda14(state: MutableState<PostStep>, step: PostStep) {
    state.value = step
}

internal fun boardScreenLambda17(state: MutableState<ReplyStep>, step: ReplyStep) {
    state.value = step
}

/**
 * Null is stored as is here, since this state type is nullable, unlike the other setters.
 */
private fun boardScreenLambda23(state: MutableState<Int?>, integer: Int?) {
    state.value = integer
}

internal fun repliesLambda53(state: MutableState<String>, s: String) {
    state.value = s
}
