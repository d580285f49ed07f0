package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.Broadcast
import com.welrovio.laundryroom.store.AppStore

// Answers a safety broadcast with a request for help.
suspend fun respondBroadcastHelp(store: AppStore, broadcast: Broadcast) {
    // Any response other than "safe" shows on the card as a help request.
    store.respondBroadcast(broadcast.id, "help")
}
