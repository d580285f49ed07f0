/*
 * A private Row label that reads "Allow again" in the theme's blue.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable private fun RowScope.AllowAgainLabel(colors: LaundryColors) {
    Text("Allow again", color = colors.blue)
}
