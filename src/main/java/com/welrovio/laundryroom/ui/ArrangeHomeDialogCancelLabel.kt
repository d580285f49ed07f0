/*
 * Draws the arrange-home dialog's "Cancel" text in the secondary colour, inside a row.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.ArrangeHomeDialogCancelLabel(colors: LaundryColors) {
    Text("Cancel", color = colors.secondary)
}
