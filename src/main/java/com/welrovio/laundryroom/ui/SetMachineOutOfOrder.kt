package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.AdminMachine
import com.welrovio.laundryroom.store.AppStore

// Puts the machine back in service by clearing its out-of-order reason.
internal suspend fun clearOutOfOrder(store: AppStore, machine: AdminMachine) {
    // The outOfOrder key is sent with null to clear the reason.
    store.adminAct(
        "/api/admin/machine",
        mapOf("machine" to machine.n, "outOfOrder" to null),
    )
}
