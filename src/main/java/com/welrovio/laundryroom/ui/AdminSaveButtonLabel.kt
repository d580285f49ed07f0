/*
 * Composable row label showing Save in the palette's blue at semi-bold weight, set apart from the
 * plain Cancel label.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.SettingsSaveButtonLabel(c: LaundryColors) {
    Text("Save", color = c.blue, fontWeight = FontWeight.SemiBold)
}
