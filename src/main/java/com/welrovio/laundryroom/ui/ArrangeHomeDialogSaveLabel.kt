/*
 * Draws the arrange-home dialog's confirm text, "Save for me", in semibold blue inside a row.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun RowScope.ArrangeHomeDialogSaveLabel(colors: LaundryColors) {
    Text("Save for me", color = colors.blue, fontWeight = FontWeight.SemiBold)
}
