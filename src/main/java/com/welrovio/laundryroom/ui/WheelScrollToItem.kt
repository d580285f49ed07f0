package com.welrovio.laundryroom.ui

import androidx.compose.foundation.lazy.LazyListState

/** Animates the wheel to the given row. */
private class WheelScrollToItem(
    private val state: LazyListState,
    private val index: Int,
) {
    suspend operator fun invoke() {
        // Suspends until the animation ends; index is not checked here.
        state.animateScrollToItem(index)
    }
}
