package com.welrovio.laundryroom.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

/**
 * When the wheel stops scrolling, takes the row nearest the top of the list
 * (the next one if the first is more than half scrolled away) and reports its
 * value if it differs from the current selection.
 */
private class WheelSnapCollector(
    private val state: LazyListState,
    private val items: List<Pair<Int, String>>,
    private val selected: Int,
    private val onPick: (Int) -> Unit,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val moving = value
        // Only acts once scrolling stops (false); true while moving is ignored.
        if (moving) return
        val info = state.layoutInfo.visibleItemsInfo.firstOrNull()
        // With no visible rows h is 1, so h / 2 is 0 and any positive offset advances.
        val h = info?.size ?: 1
        // A 40px row scrolled 25px (over 20) selects the next row.
        val idx = (state.firstVisibleItemIndex + (if (state.firstVisibleItemScrollOffset > h / 2) 1 else 0))
            .coerceIn(0, items.size - 1)
        val v = items.getOrNull(idx)?.first ?: return
        // Skips the callback when the snapped value is already selected.
        if (v != selected) onPick(v)
    }
}
