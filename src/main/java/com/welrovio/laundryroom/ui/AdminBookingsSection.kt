/*
 * Lists the overview's upcoming bookings as BookingRows, and any row's confirmation request is
 * written into the confirm state the caller owns, so one shared value holds the pending action.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.material3.Divider
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.AdminOverview
import com.welrovio.laundryroom.store.AppStore

// Upcoming bookings, or a placeholder line when there are none.
@Composable
internal fun ColumnScope.AdminBookingsSection(
    overview: AdminOverview,
    store: AppStore,
    confirm: MutableState<AdminConfirm>,
) {
    if (overview.bookings.isEmpty()) {
        Text("No upcoming bookings.", color = Laundry.colors.secondary, fontSize = 15.sp)
    }
    // No early return is needed after the placeholder, because an empty list draws nothing here;
    // dividers go only between rows, so three bookings get two.
    overview.bookings.forEachIndexed { index, booking ->
        if (index > 0) Divider()
        // Remembered so each row keeps the same callback across recompositions.
        val onConfirm = remember { { c: AdminConfirm -> confirm.value = c } }
        BookingRow(store, booking, onConfirm)
    }
}
