/*
 * Draws an up-arrow glyph for a list row. It is ink for any index above 0 and 40%-alpha secondary
 * on the first row.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
private fun ArrangeHomeDialogUpArrow(
    index: Int,
    colors: LaundryColors,
) {
    Text(
        "↑",
        color = if (index > 0) colors.ink else colors.secondary.copy(alpha = 0.4f),
        fontSize = 18.sp,
    )
}
