/*
 * Draws the update banner's dismiss control as an 18 dp close glyph tinted with the palette's
 * secondary color.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The update banner's dismiss icon. */
@Composable
fun LaterIcon(c: LaundryColors) {
    // The icon shows no text, so its content description supplies the "Later" label.
    Icon(Icons.Filled.Close, contentDescription = "Later", modifier = Modifier.size(18.dp), tint = c.secondary)
}
