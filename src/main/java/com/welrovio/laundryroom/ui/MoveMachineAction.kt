package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState
import com.welrovio.laundryroom.data.Machine
import com.welrovio.laundryroom.store.AppStore

/**
 * The move action: when the store reports the machine as moved, the start
 * sheet is opened for it.
 */
fun moveMachineAction(
    store: AppStore,
    machine: Machine,
    sheet: MutableState<MachineSheet?>,
): suspend () -> Unit = {
    if (store.moved(machine)) {
        // Only a true result from moved opens the start sheet; otherwise the current sheet stays
        // unchanged.
        sheet.value = MachineSheet.Start(machine)
    }
}
