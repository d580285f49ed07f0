package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

/** Reloads the admin overview. */
internal suspend fun loadAdminAction(store: AppStore) {
    // Every reload goes through the store; nothing is kept here.
    store.loadAdmin()
}
