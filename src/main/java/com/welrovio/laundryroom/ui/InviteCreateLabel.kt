/*
 * Create label, blue and semibold, for the invite dialog's confirm button before any link exists.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.InviteCreateLabel(colors: LaundryColors) {
    Text("Create", color = colors.blue, fontWeight = FontWeight.SemiBold)
}
