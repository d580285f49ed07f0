/*
 * Clears the store's permission requester when the Compose effect is disposed, leaving it null
 * afterwards.
 */
package com.welrovio.laundryroom

import androidx.compose.runtime.DisposableEffectResult
import com.welrovio.laundryroom.store.AppStore

internal class PermissionRequesterDisposer(private val store: AppStore) : DisposableEffectResult {
    override fun dispose() {
        store.permissionRequester = null
    }
}
