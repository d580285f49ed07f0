package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

/** Sign this phone out. */
internal suspend fun logOutCall(store: AppStore) {
    // The same store call the demo exit makes. No confirmation is asked here.
    store.logOut()
}
