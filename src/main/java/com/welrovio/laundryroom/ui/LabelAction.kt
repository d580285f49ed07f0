package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

/** Sets a machine's label to the given name. */
internal class LabelAction(private val store: AppStore, private val item: AdminInput, private val name: String) {
    suspend operator fun invoke() {
        // Throws ClassCastException unless item is AdminInput.Name; name becomes the machine's
        // label.
        store.adminAct("/api/admin/label", mapOf("machine" to (item as AdminInput.Name).machine.n, "name" to name))
    }
}
