/*
 * Sends an admin label request pairing the Name input's machine number with a name.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

internal suspend fun adminNameLabel(store: AppStore, item: AdminInput, name: String) {
    // The cast fails unless item is AdminInput.Name.
    store.adminAct("/api/admin/label", mapOf("machine" to (item as AdminInput.Name).machine.n, "name" to name))
}
