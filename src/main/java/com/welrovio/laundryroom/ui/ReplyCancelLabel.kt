/*
 * Composable label, usable inside a Row, that shows "Cancel" in the secondary colour of the given
 * LaundryColors.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private class ReplyCancelLabel(private val c: LaundryColors) {
    @Composable
    operator fun RowScope.invoke() { Text("Cancel", color = c.secondary) }
}
