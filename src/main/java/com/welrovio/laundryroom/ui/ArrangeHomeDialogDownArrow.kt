/*
 * Draws a down-arrow glyph for a list row. It is ink while the index is below order.lastIndex, and
 * otherwise secondary at 40% alpha, so the last row looks disabled.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.sp

@Composable
private fun ArrangeHomeDialogDownArrow(
    index: Int,
    order: SnapshotStateList<String>,
    colors: LaundryColors,
) {
    Text(
        "↓",
        color = if (index < order.lastIndex) colors.ink else colors.secondary.copy(alpha = 0.4f),
        fontSize = 18.sp,
    )
}
