package com.welrovio.laundryroom.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.welrovio.laundryroom.data.Surrounding

/** Transit status note: "fetching…" while it's still null, or the stale note. */
@Composable
internal fun LazyItemScope.TransitNoteItem(transit: Surrounding.Transit) {
    // A null timestamp gets the plain fetching note. Any timestamp gets the stale note, and only
    // that one is highlighted.
    Note(
        if (transit.updated == null) {
            "Bus times are being fetched…"
        } else {
            "These times haven't updated since ${transit.updated}."
        },
        highlight = transit.updated != null,
    )
}
