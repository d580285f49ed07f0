/*
 * Lists the admin overview's machines as rows separated by dividers, handing each row the whole
 * overview as well. A row's confirm or text-input request is written into the caller's shared
 * confirm or input state.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.material3.Divider
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.welrovio.laundryroom.data.AdminOverview
import com.welrovio.laundryroom.store.AppStore

@Composable
internal fun ColumnScope.MachineList(
    store: AppStore,
    overview: AdminOverview,
    confirm: MutableState<AdminConfirm?>,
    input: MutableState<AdminInput?>,
) {
    // An empty machine list draws nothing here, with no placeholder text, unlike the bookings
    // list.
    overview.machines.forEachIndexed { index, machine ->
        if (index > 0) Divider()
        MachineRow(
            store = store,
            overview = overview,
            machine = machine,
            onConfirm = remember { { c: AdminConfirm -> confirm.value = c } },
            onInput = remember { { i: AdminInput -> input.value = i } },
        )
    }
}
