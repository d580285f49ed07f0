package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState
import com.welrovio.laundryroom.store.AppStore

/** Load RA picker; preselects the current RAs, or null while there is no picker data. */
suspend fun loadRaPickerChoices(store: AppStore, chosen: MutableState<Set<String>?>) {
    store.loadRaPicker()
    val data = store.raPicker
    // Null means no picker data, and not yet picked gives an empty set. Otherwise the current RAs
    // are preselected.
    val defaults = if (data == null) null
    else if (data.picked) data.people.filter { it.ra }.map { it.id }.toSet() else emptySet()
    chosen.value = defaults
}
