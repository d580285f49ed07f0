/*
 * Renders one row of a value wheel from a list of value and label pairs. The row whose value
 * equals `selected` is drawn larger, bolder and in ink. A tap reports the row's value through
 * `onPick`, then launches an animated scroll in `scope` that brings that row to the top of the
 * list.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One wheel row at a fixed height; the selected value is emphasised
 * (ink + bold), the rest recede. Tapping a row picks it and scrolls the wheel to it.
 */
private class WheelItemContent(
    private val items: List<Pair<Int, String>>,
    private val selected: Int,
    private val rowH: Dp,
    private val onPick: (Int) -> Unit,
    private val scope: CoroutineScope,
    private val state: LazyListState,
    private val colors: LaundryColors,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // `index` must be inside `items`, because indexing past the end throws.
        val (value, label) = items[index]
        val on = value == selected
        // Keying on every captured value rebuilds the lambda when any of them changes, so a new
        // `onPick` is never missed for a stale one.
        val onClick: () -> Unit = remember(onPick, value, scope, state, index) {
            {
                onPick(value)
                // `onPick` runs before the scroll is launched, so the selection changes at once
                // instead of waiting for the animation to finish.
                scope.launch { state.animateScrollToItem(index) }
            }
        }
        Box(
            Modifier.fillMaxWidth().height(rowH).clickable(role = Role.Button, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // `maxLines = 1` keeps a long label from wrapping past the fixed `rowH`.
            Text(
                label,
                color = if (on) colors.ink else colors.secondary,
                fontSize = (if (on) 17 else 15).sp,
                fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}
