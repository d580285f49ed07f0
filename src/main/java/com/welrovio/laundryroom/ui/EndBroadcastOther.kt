/*
 * Ends a broadcast through store.endBroadcast, passing false, then true, as flags.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.Broadcast
import com.welrovio.laundryroom.store.AppStore

suspend fun endBroadcastOther(store: AppStore, broadcast: Broadcast) {
    store.endBroadcast(broadcast.id, false, true)
}
