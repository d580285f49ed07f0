/*
 * Sends the answer "help" for this broadcast id; the card's help button only sets askHelp and
 * never calls this.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.Broadcast
import com.welrovio.laundryroom.store.AppStore

suspend fun respondHelpBroadcast(store: AppStore, broadcast: Broadcast) {
    store.respondBroadcast(broadcast.id, "help")
}
