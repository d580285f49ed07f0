/*
 * Composable that draws a semibold "Save" label in the blue of the given colors, called with a row
 * scope.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

private class SaveLabel(private val c: LaundryColors) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("Save", color = c.blue, fontWeight = FontWeight.SemiBold)
    }
}
