/*
 * Shows one usage figure inside the caller's column: a large bold value above a smaller label.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

class UsageBlockContent(
    private val colors: LaundryColors, private val value: String, private val label: String,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The value is drawn at 22sp bold in the ink color and the label at 13sp in the secondary
        // color, so the number stands out.
        RawText(value, color = colors.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(label, color = colors.secondary, fontSize = 13.sp)
    }
}
