/*
 * Save label, blue and semibold, for the housing number dialog's confirm button.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.HousingNumberSaveLabel(colors: LaundryColors) {
    Text("Save", color = colors.blue, fontWeight = FontWeight.SemiBold)
}
