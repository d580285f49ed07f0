/*
 * Draws an event poster with the same fields as the events-screen card, but with no click handler
 * or accessibility label.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.welrovio.laundryroom.data.FloorEvent
import com.welrovio.laundryroom.store.AppStore

// Renders the content of an event on the events screen.
class EventsScreenPosterContent(
    private val store: AppStore,
    private val event: FloorEvent
)
{
    @Composable
    operator fun invoke(m: Modifier)
    {
        // Every field comes from the event fixed at construction; only the modifier changes per
        // call.
        PosterView(
            store = store,
            cover = event.cover,
            emoji = event.emoji,
            title = event.title,
            modifier = m,
            sub = event.sub,
            day = event.day,
            corner = event.corner,
            past = event.past,
        );
    }
}
