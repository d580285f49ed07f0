package com.welrovio.laundryroom.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.welrovio.laundryroom.data.Surrounding

/** Note shown when there are no notices, naming the area when known. */
@Composable
internal fun LazyItemScope.AlertsNoteItem(alerts: Surrounding.Alerts) {
    // A null area gives "No notices right now."; otherwise " for <area>" is inserted.
    Note("No notices${alerts.area?.let { " for $it" } ?: ""} right now.")
}
