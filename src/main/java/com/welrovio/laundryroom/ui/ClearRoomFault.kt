package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

/** Remove the link shown for a room, by saving it as blank. */
suspend fun clearRoomFault(store: AppStore) {
    // This uses the same call that saves a link, so removal follows its save path.
    store.saveRoomFault("")
}
