package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

/** Saves an empty fault text, removing the room's fault report. */
suspend fun saveFaultReport(store: AppStore) {
    // Always writes the same fixed text, so callers never pass fault content.
    store.saveRoomFault("")
}
