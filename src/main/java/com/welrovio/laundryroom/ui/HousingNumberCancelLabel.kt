/*
 * Cancel label in the theme's secondary color for the housing number dialog's dismiss button.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.HousingNumberCancelLabel(colors: LaundryColors) {
    Text("Cancel", color = colors.secondary)
}
