/*
 * Draws a Cancel label in the secondary colour as button row content for the roles screen.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class AdminRolesCancelButtonContent(private val colors: LaundryColors) {
@Composable
fun RowScope.Content() {
Text("Cancel", color = colors.secondary)
}
}
