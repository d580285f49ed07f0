/*
 * Draws a Cancel label in the secondary colour; the RowScope receiver means it can only be called
 * inside a row.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PostDialogCancelText(c: LaundryColors) {
    Text("Cancel", color = c.secondary)
}
