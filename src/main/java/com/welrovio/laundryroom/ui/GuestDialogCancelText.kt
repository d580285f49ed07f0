/*
 * Supplies the Cancel label as RowScope content, drawn in the palette's secondary colour, with no
 * click handling of its own.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class GuestDialogCancelText(
    private val colors: LaundryColors
) {
    @Composable fun RowScope.invoke() {
        Text("Cancel", color = colors.secondary)
    }
}
