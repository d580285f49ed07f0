package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.Broadcast
import com.welrovio.laundryroom.store.AppStore

// Ends a broadcast, leaving the last flag of endBroadcast at its default.
suspend fun endBroadcastDefault(store: AppStore, broadcast: Broadcast) {
    // Passes true as the second argument, unlike endBroadcastOther.
    store.endBroadcast(broadcast.id, true)
}
