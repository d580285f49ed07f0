package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver means this can only be called inside row content.
 */
@Composable private fun RowScope.CancelButtonContent(colors: LaundryColors) {
    Text("Cancel", color = colors.secondary)
}
