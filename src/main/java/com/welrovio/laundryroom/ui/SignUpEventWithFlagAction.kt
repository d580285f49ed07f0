/*
 * Signs up for the event by id, identical to signUpEventAction except that signUp receives true.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.FloorEvent
import com.welrovio.laundryroom.store.AppStore

suspend fun signUpEventWithFlagAction(
    store: AppStore,
    event: FloorEvent,
) {
    store.signUp(event.id, true)
}
