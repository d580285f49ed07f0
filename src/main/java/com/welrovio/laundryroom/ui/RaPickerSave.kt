package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState
import com.welrovio.laundryroom.store.AppStore

/** Apply RA picker; a failed write keeps the sheet open. */
suspend fun saveRaPickerChoices(store: AppStore, sel: Set<String>, openState: MutableState<Boolean>) {
    // The sheet closes only when saveRas returns true; false leaves it open.
    if (store.saveRas(sel.toList())) {
        openState.value = false
    }
}
