/*
 * Draws the password dialog's Confirm label in semibold text in the blue colour, as content for a
 * button's row.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class PasswordDialogConfirmButtonContent(private val colors: LaundryColors) {
@Composable
fun RowScope.Content() {
Text("Confirm", color = colors.blue, fontWeight = FontWeight.SemiBold)
}
}
