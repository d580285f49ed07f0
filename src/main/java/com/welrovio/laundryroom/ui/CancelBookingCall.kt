package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.Booking
import com.welrovio.laundryroom.store.AppStore

/** Cancel a booking through the store. */
internal suspend fun cancelBookingCall(store: AppStore, booking: Booking) {
    // Only the booking's id reaches the store; other fields are ignored.
    store.cancelBooking(booking.id)
}
