/*
 * Places the reminder toggles inside a column by making them a ColumnScope extension.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.welrovio.laundryroom.store.AppStore

/** Booking-reminder toggles section. */
@Composable
fun ColumnScope.ReminderTogglesContent(store: AppStore) {
    ReminderToggles(store)
}
