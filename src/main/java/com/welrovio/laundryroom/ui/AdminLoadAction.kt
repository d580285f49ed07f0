/*
 * Calls the store's admin load and hands back whatever it returns.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

/** Re-fetches the admin state. */
class AdminLoadAction(private val store: AppStore) {
    suspend operator fun invoke() = store.loadAdmin()
}
