package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.PasskeyInfo
import com.welrovio.laundryroom.store.AppStore

/** Remove a passkey via the store. */
internal suspend fun removePasskeyCall(store: AppStore, passkey: PasskeyInfo) {
    // Only the passkey's id reaches the store; other fields are ignored.
    store.removePasskey(passkey.id)
}
