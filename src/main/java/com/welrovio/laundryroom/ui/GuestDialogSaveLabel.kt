/*
 * Shows a semibold "Save" label in the blue from the given LaundryColors, callable only within a
 * RowScope.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.GuestDialogSaveLabel(colors: LaundryColors) {
    Text("Save", color = colors.blue, fontWeight = FontWeight.SemiBold)
}
