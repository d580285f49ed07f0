package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.Broadcast
import com.welrovio.laundryroom.store.AppStore

/**
 * Records this user's answer to the safety check as "safe".
 */
suspend fun respondSafeBroadcast(store: AppStore, broadcast: Broadcast) {
    store.respondBroadcast(broadcast.id, "safe")
}
