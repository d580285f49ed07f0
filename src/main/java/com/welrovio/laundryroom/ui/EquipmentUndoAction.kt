package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState
import com.welrovio.laundryroom.store.AppStore

/** Undoes the given maintenance log entry, then bumps the reload counter and calls onChanged. */
class EquipmentUndoAction(
    private val store: AppStore,
    private val logId: Int,
    private val onChanged: () -> Unit,
    private val reload: MutableState<Int>
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The result is not checked: the reload and onChanged run whatever the undo returns.
        store.act("/api/equipment/undo", mapOf("log" to logId))
        reload.value++
        onChanged()
    }
}
