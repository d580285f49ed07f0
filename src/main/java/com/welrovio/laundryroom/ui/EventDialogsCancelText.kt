/*
 * Secondary-colored "Cancel" label; as a RowScope extension it can be called only inside a Row.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
fun RowScope.EventDialogsCancelText(
    colors: LaundryColors,
) {
    Text("Cancel", color = colors.secondary)
}
