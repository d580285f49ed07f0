/*
 * Reads Save for a change and Mark in use otherwise, blue once ready and secondary before.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun MarkDialogButtonLabel(change: Boolean, ready: Boolean, colors: LaundryColors) {
    Text(
        if (change) "Save" else "Mark in use",
        color = if (ready) colors.blue else colors.secondary,
        fontWeight = FontWeight.SemiBold,
    )
}
