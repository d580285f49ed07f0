/*
 * Suspends while the store removes the given update, which it picks out by the update's id alone.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.AppUpdate
import com.welrovio.laundryroom.store.AppStore

suspend fun removeUpdate(
    store: AppStore,
    update: AppUpdate,
) {
    store.removeUpdate(update.id)
}
