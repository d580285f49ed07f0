package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.FloorEvent
import com.welrovio.laundryroom.store.AppStore

/** Remove a guest from the event. */
private suspend fun removeGuestFromEvent(store: AppStore, event: FloorEvent, guest: FloorEvent.Guest) {
    // Only the two ids reach the store; other event and guest fields go unused.
    store.removeGuest(event.id, guest.id)
}
