/*
 * Suspending wrapper that passes only the passkey's id to store.removePasskey.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.PasskeyInfo
import com.welrovio.laundryroom.store.AppStore

internal suspend fun removePasskeyAction(store: AppStore, passkey: PasskeyInfo) {
    store.removePasskey(passkey.id)
}
