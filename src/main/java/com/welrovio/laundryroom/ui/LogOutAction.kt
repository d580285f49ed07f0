/*
 * Suspending wrapper over store.logOut, run by callers inside store.launch.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

internal suspend fun logOutAction(store: AppStore) {
    store.logOut()
}
