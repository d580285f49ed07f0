/*
 * Shows a "Cancel" label in the given colors' secondary color, inside a row scope.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

class CancelButtonContent(private val c: LaundryColors) {
    @Composable
    fun invoke(scope: RowScope) {
        Text("Cancel", color = c.secondary)
    }
}
