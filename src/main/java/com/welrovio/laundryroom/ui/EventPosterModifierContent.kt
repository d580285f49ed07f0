/*
 * Draws an event's poster with a caller-chosen modifier and, unlike EventPosterItem, passes no
 * click handler or accessibility label, so PosterView's defaults apply.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.welrovio.laundryroom.data.FloorEvent
import com.welrovio.laundryroom.store.AppStore

@Composable
fun EventPosterModifierContent(
    store: AppStore,
    event: FloorEvent,
    m: Modifier,
) {
    PosterView(
        store,
        event.cover,
        event.emoji,
        event.title,
        modifier = m,
        sub = event.sub,
        day = event.day,
        corner = event.corner,
        past = event.past,
    )
}
