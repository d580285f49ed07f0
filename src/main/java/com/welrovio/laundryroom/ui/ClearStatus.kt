package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

/** Clear the current status. */
suspend fun clearStatus(store: AppStore) {
    // Sends only the clear flag, with no kind, text or end time.
    store.setStatus(mapOf("clear" to true))
}
