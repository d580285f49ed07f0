/*
 * Hands the add-passkey request straight to the store, adding no handling of its own.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

internal suspend fun addPasskeyAction(store: AppStore) {
    store.addPasskey()
}
