/*
 * Signs up for the event by id, passing false to the store's signUp.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.FloorEvent
import com.welrovio.laundryroom.store.AppStore

suspend fun signUpEventAction(
    store: AppStore,
    event: FloorEvent,
) {
    store.signUp(event.id, false)
}
