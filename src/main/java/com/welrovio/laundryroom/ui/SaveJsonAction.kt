package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.welrovio.laundryroom.store.AppStore

/**
 * Saves the JSON editor's text as the settings; clears the edits and closes
 * the editor only when the server confirms.
 */
class SaveJsonAction(
    private val store: AppStore,
    private val json: String,
    private val edits: SnapshotStateMap<String, String>,
    private val jsonText: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // Unlike SaveSettingsAction, this sends the raw text under "json", not parsed changes
        // under "set".
        if (store.adminAct("/api/admin/settings", mapOf("json" to json))) {
            // On failure the edits and editor text stay, so the user can correct and resend.
            edits.clear()
            jsonText.value = null
        }
    }
}
