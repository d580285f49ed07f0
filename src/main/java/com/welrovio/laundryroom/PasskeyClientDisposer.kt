/*
 * Clears the store's passkey client when the Compose effect is disposed, leaving it null
 * afterwards.
 */
package com.welrovio.laundryroom

import androidx.compose.runtime.DisposableEffectResult
import com.welrovio.laundryroom.store.AppStore

internal class PasskeyClientDisposer(private val store: AppStore) : DisposableEffectResult {
    override fun dispose() {
        store.passkeyClient = null
    }
}
