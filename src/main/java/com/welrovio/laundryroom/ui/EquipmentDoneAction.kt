package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState
import com.welrovio.laundryroom.data.MaintTask
import com.welrovio.laundryroom.store.AppStore

/** Marks a maintenance task done; on success bumps the reload counter and calls onChanged. */
class EquipmentDoneAction(
    private val store: AppStore,
    private val task: MaintTask,
    private val onChanged: () -> Unit,
    private val reload: MutableState<Int>
) : suspend () -> Unit {
    override suspend fun invoke() {
        val ok = store.act("/api/equipment/done", mapOf("task" to task.id))
        // A null or failed result skips both the reload and onChanged, so nothing refreshes.
        if (ok?.ok == true) {
            reload.value++
            onChanged()
        }
    }
}
