/*
 * Composable row label showing Cancel in the palette's secondary colour.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SettingsCancelButtonLabel(c: LaundryColors) {
    Text("Cancel", color = c.secondary)
}
