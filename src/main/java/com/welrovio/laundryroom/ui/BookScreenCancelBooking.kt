/*
 * Cancels a booking by its id, suspending until the store call returns.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

internal suspend fun cancelBooking(store: AppStore, id: Int) { store.cancelBooking(id) }
