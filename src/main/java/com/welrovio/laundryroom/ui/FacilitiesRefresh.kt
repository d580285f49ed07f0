/*
 * Suspends while the store refreshes, so it must be called from a coroutine.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

internal suspend fun refreshFacilities(store: AppStore) {
    store.refresh()
}
