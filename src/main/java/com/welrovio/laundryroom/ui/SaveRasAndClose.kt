package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState
import com.welrovio.laundryroom.store.AppStore

/** Save the choice and close; nothing changes unless it saved. */
suspend fun saveRasAndClose(store: AppStore, sel: Set<String>, open: MutableState<Boolean>) {
    val saved = store.saveRas(sel.toList())
    // If the save fails, the dialog stays open and the selection is kept.
    if (saved) open.value = false
}
