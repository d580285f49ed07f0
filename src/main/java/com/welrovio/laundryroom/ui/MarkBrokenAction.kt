package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

/** Marks the machine out of order with the typed note. */
internal suspend fun markBrokenAction(store: AppStore, item: AdminInput, note: String) {
    // The cast throws unless item is AdminInput.Broken; an empty note is still sent.
    val body = mapOf("machine" to (item as AdminInput.Broken).machine.n, "outOfOrder" to note)
    store.adminAct("/api/admin/machine", body)
}
