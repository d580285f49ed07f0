/*
 * Renders the admin overview's upcoming bookings as rows separated by dividers, or a single
 * message when the list is empty. A row's confirm request is written into the shared confirm state
 * passed in by the caller.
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

/** Upcoming bookings. */
@Composable
internal fun ColumnScope.BookingList(
    store: AppStore,
    overview: AdminOverview,
    confirm: MutableState<AdminConfirm?>,
) {
    if (overview.bookings.isEmpty()) {
        Text(
            text = "No upcoming bookings.",
            color = Laundry.colors.secondary,
            fontSize = 15.sp,
        )
    }
    overview.bookings.forEachIndexed { index, booking ->
        if (index > 0) Divider()
        BookingRow(
            store = store,
            booking = booking,
            onConfirm = remember { { c: AdminConfirm -> confirm.value = c } },
        )
    }
}
