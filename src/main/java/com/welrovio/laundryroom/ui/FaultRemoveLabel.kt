/*
 * Draws the word Remove in the palette's red; as a RowScope extension it can only be called inside
 * a Row.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
fun RowScope.FaultRemoveLabel(c: LaundryColors) {
    Text("Remove", color = c.red)
}
