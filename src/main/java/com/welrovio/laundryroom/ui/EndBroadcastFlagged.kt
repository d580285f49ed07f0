/*
 * Ends the broadcast with the arguments false and true, unlike resolveBroadcast, which passes only
 * true.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.Broadcast
import com.welrovio.laundryroom.store.AppStore

suspend fun endBroadcastFlagged(store: AppStore, broadcast: Broadcast) {
    store.endBroadcast(broadcast.id, false, true)
}
