/*
 * Draws the password dialog's Cancel label in the secondary colour as button row content.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class PasswordDialogCancelButtonContent(private val colors: LaundryColors) {
@Composable
fun RowScope.Content() {
Text("Cancel", color = colors.secondary)
}
}
