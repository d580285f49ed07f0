/*
 * Shows an event as a clickable poster built from its fields.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.welrovio.laundryroom.data.FloorEvent
import com.welrovio.laundryroom.store.AppStore

@Composable
fun EventPosterItem(
    store: AppStore,
    openId: MutableState<Int?>,
    e: FloorEvent,
    mod: Modifier,
) {
    // Tapping writes the event id into openId for whoever observes it; screen readers hear title
    // and when, e.g. "Movie night, Fri 8pm".
    PosterView(
        store,
        e.cover,
        e.emoji,
        e.title,
        modifier = mod,
        sub = e.sub,
        day = e.day,
        corner = e.corner,
        past = e.past,
        accessibilityLabel = "${e.title}, ${e.`when`}",
        onClick = { openId.value = e.id },
    )
}
