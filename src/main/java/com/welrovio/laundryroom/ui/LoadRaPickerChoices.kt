package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState
import com.welrovio.laundryroom.store.AppStore

/** Load the roster and tick anyone already set as RA. */
suspend fun loadRaPickerChoices(store: AppStore, chosen: MutableState<Set<String>?>) {
    store.loadRaPicker()
    val p = store.raPicker
    // A null roster leaves nothing to choose, and an unpicked roster starts with no ticks even
    // where people are flagged as RA.
    chosen.value = when {
        p == null -> null
        p.picked -> p.people.filter { it.ra }.map { it.id }.toSet()
        else -> emptySet()
    }
}
