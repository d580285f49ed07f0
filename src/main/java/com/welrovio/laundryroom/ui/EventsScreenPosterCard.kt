/*
 * Draws an event as a clickable poster; each click stores that event's id in caller-owned state,
 * so code reading openId can react to the chosen event.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.welrovio.laundryroom.data.FloorEvent
import com.welrovio.laundryroom.store.AppStore

// Renders the poster card for an event on the events screen.
class EventsScreenPosterCard(
    private val store: AppStore,
    private val openId: MutableState<Int?>
) {
    @Composable
    operator fun invoke(event: FloorEvent, mod: Modifier) {
        // Keyed on event, so the same lambda is reused across recompositions until a different
        // event is passed.
        val onClick = remember(event) { { openId.value = event.id } };

        // The accessibility label joins the title and time with a comma.
        PosterView(
            store = store,
            cover = event.cover,
            emoji = event.emoji,
            title = event.title,
            modifier = mod,
            sub = event.sub,
            day = event.day,
            corner = event.corner,
            past = event.past,
            onClick = onClick,
            accessibilityLabel = "${event.title}, ${event.`when`}",
        );
    }
}
