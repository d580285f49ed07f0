package com.welrovio.laundryroom.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.welrovio.laundryroom.data.Surrounding

/** "The rest" subheading, naming the alerts' area when known. */
@Composable
internal fun LazyItemScope.RestSubHeadingItem(alerts: Surrounding.Alerts) {
    // A null area gives just "The rest"; otherwise " of <area>" is appended.
    SubHeading("The rest${alerts.area?.let { " of $it" } ?: ""}")
}
