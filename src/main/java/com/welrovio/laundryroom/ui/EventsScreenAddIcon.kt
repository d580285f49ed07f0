package com.welrovio.laundryroom.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Plus icon for adding an event from the events screen.
class EventsScreenAddIcon(
    private val colors: LaundryColors
)
{
    @Composable
    operator fun invoke()
    {
        // The description gives screen readers a label, since the plus icon has no text.
        Icon(Icons.Filled.Add, "Add an event", tint = colors.blue);
    }
}
