/*
 * Sends a machine number and a name to the occupy endpoint.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

/** Marks a machine in-use by name. */
internal class OccupyAction(private val store: AppStore, private val item: AdminInput, private val name: String) {
    suspend operator fun invoke() {
        // Item must be AdminInput.MarkInUse, or the cast throws.
        store.adminAct("/api/admin/occupy", mapOf("machine" to (item as AdminInput.MarkInUse).machine.n, "name" to name))
    }
}
