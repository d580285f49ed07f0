/*
 * A private Row label that reads "Pause their alerts…" in the theme's red.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable private fun RowScope.PauseAlertsLabel(colors: LaundryColors) {
    Text("Pause their alerts…", color = colors.red)
}
