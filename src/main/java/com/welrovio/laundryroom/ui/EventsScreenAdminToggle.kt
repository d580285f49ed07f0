/*
 * Renders a "Back to all" text button that resets a caller-owned boolean state.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Text button that turns off the admin-only filter.
class EventsScreenAdminToggle(
    private val adminOnly: MutableState<Boolean>
)
{
    @Composable
    operator fun invoke()
    {
        // A click only writes false; nothing here ever sets the flag back to true.
        TextButton(onClick = { adminOnly.value = false }) { Text("Back to all") }
    }
}
