package com.welrovio.laundryroom.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.welrovio.laundryroom.data.FloorEvent

// The "more options" icon on event cards, shown as three vertical dots.
class EventCardOptionsIcon(
    private val event: FloorEvent,
    private val colors: LaundryColors
)
{
    @Composable
    operator fun invoke()
    {
        // Naming the event lets screen readers tell one card's options icon from another's.
        Icon(Icons.Filled.MoreVert, "Options for " + event.title, tint = colors.secondary);
    }
}
