package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState
import com.welrovio.laundryroom.store.AppStore

/** Clear every RA; a failed write keeps the sheet open. */
suspend fun clearRaPickerChoices(store: AppStore, openState: MutableState<Boolean>) {
    // Sends an empty list, and the sheet closes only when saveRas returns true.
    if (store.saveRas(emptyList())) {
        openState.value = false
    }
}
