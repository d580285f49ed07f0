/*
 * Cancels the given event by passing only its id to the store.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.FloorEvent
import com.welrovio.laundryroom.store.AppStore

suspend fun cancelEventAction(
    store: AppStore,
    event: FloorEvent,
) {
    store.cancelEvent(event.id)
}
