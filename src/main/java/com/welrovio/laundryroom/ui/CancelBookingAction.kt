/*
 * Suspending wrapper that hands only the booking's id to store.cancelBooking.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.Booking
import com.welrovio.laundryroom.store.AppStore

internal suspend fun cancelBookingAction(store: AppStore, booking: Booking) {
    store.cancelBooking(booking.id)
}
