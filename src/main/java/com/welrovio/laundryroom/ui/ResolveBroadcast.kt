/*
 * Ends the broadcast through the store, passing true and only two arguments, unlike
 * endBroadcastFlagged.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.Broadcast
import com.welrovio.laundryroom.store.AppStore

suspend fun resolveBroadcast(store: AppStore, broadcast: Broadcast) {
    store.endBroadcast(broadcast.id, true)
}
