package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

/** Occupies the machine with the typed occupant name. */
internal suspend fun markInUseAction(store: AppStore, item: AdminInput, name: String) {
    // The cast throws unless item is AdminInput.MarkInUse; an empty name is still sent.
    val body = mapOf("machine" to (item as AdminInput.MarkInUse).machine.n, "name" to name)
    store.adminAct("/api/admin/occupy", body)
}
