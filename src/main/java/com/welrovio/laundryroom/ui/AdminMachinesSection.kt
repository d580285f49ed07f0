/*
 * Draws one MachineRow per machine, handing each the store and the whole overview, and routes the
 * rows' confirmation and input requests into two caller-owned states.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.material3.Divider
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.welrovio.laundryroom.data.AdminOverview
import com.welrovio.laundryroom.store.AppStore

// One MachineRow per machine, separated by dividers.
@Composable
internal fun ColumnScope.AdminMachinesSection(
    overview: AdminOverview,
    store: AppStore,
    confirm: MutableState<AdminConfirm>,
    input: MutableState<AdminInput>,
) {
    // Index 0 gets no divider, so four machines get three separators.
    overview.machines.forEachIndexed { index, machine ->
        if (index > 0) Divider()
        // Both callbacks only assign the shared states, and remember keeps each instance stable
        // between recompositions.
        val onConfirm = remember { { c: AdminConfirm -> confirm.value = c } }
        val onInput = remember { { i: AdminInput -> input.value = i } }
        MachineRow(store, overview, machine, onConfirm, onInput)
    }
}
