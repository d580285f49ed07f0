/*
 * Draws a 20 dp share icon, tinted secondary, whose screen-reader description names the event.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrovio.laundryroom.data.FloorEvent
import com.welrovio.laundryroom.data.I18n

@Composable
fun EventCardShareIcon(
    event: FloorEvent,
    colors: LaundryColors,
) {
    // The title is inserted into the string first, so I18n.tr receives the finished sentence, such
    // as "Share Movie night".
    Icon(
        Icons.Filled.Share,
        contentDescription = I18n.tr("Share ${event.title}"),
        tint = colors.secondary,
        modifier = Modifier.size(20.dp),
    )
}
