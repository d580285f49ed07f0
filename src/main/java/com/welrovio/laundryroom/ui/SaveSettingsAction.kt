package com.welrovio.laundryroom.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.welrovio.laundryroom.store.AppStore

/** Saves the parsed edits; clears the draft once the server confirms. */
class SaveSettingsAction(
    private val store: AppStore,
    private val changes: Map<String, Any>,
    private val edits: SnapshotStateMap<String, String>,
) {
    /**
     * Only a true result clears edits, so a failed save keeps the draft for retry.
     */
    suspend operator fun invoke() { if (store.adminAct("/api/admin/settings", mapOf("set" to changes))) edits.clear() }
}
