package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Label of the Remove text button, in red. */
@Composable
fun RowScope.RemoveLabel(colors: LaundryColors) {
    // The RowScope receiver means this is only callable inside a row, such as a button's content.
    Text("Remove", color = colors.red)
}
