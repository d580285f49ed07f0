package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

/** Sends a mark to the label or occupy endpoint, depending on the mark's change flag. */
internal class MarkAction(private val store: AppStore, private val item: AdminInput, private val body: Map<String, Any>) {
    suspend operator fun invoke() {
        // Throws unless item is AdminInput.Mark; body is sent as given to either path.
        val path = if ((item as AdminInput.Mark).change) "/api/admin/label" else "/api/admin/occupy"
        store.adminAct(path, body)
    }
}
