/*
 * Draws a filled plus icon tinted with the palette's blue, with a fixed spoken description for
 * screen readers.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun AddEventIcon(
    colors: LaundryColors,
) {
    Icon(
        Icons.Filled.Add,
        contentDescription = "Add an event",
        tint = colors.blue,
    )
}
