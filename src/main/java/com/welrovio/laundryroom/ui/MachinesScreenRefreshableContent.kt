/*
 * Shows the Machines tab body inside a pull-to-refresh container whose refresh action reloads the
 * machines from the store. The sheet, machine and person states are passed unchanged to the body.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.data.Machine
import com.welrovio.laundryroom.store.AppStore

/** The Machines tab content, wrapped in a pull-to-refresh container. */
@Composable
fun MachinesScreenRefreshableContent(
    state: LaundryState,
    store: AppStore,
    c: LaundryColors,
    sheet: MutableState<MachineSheet?>,
    toEmpty: MutableState<Machine?>,
    toMove: MutableState<Machine?>,
    tipsFor: MutableState<Machine?>,
    person: MutableState<PersonRef?>,
) {
    // Keyed on store, so recompositions reuse the same lambda, and a new one is built only when a
    // different store is passed.
    val refresh: suspend () -> Unit = remember(store) { suspend { store.loadMachines() } }
    Refreshable(store, refresh) {
        machinesScreenBody(
            state,
            store,
            c,
            sheet,
            toEmpty,
            toMove,
            tipsFor,
            person,
        )
    }
}
