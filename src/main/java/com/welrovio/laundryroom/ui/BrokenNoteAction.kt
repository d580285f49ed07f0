/*
 * Sends a machine number with a note as its out-of-order value.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

/** Saves a broken-machine note. */
internal class BrokenNoteAction(private val store: AppStore, private val item: AdminInput, private val note: String) {
    suspend operator fun invoke() {
        // Item must be AdminInput.Broken, or the cast throws.
        store.adminAct("/api/admin/machine", mapOf("machine" to (item as AdminInput.Broken).machine.n, "outOfOrder" to note))
    }
}
