/*
 * Saves raw settings JSON through the admin settings endpoint, and on a true result drops pending
 * field edits and sets jsonText to null.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.welrovio.laundryroom.store.AppStore

internal suspend fun adminSettingsJsonSave(
    store: AppStore, json: String,
    edits: SnapshotStateMap<String, String>,
    jsonText: MutableState<String?>,
) {
    if (store.adminAct("/api/admin/settings", mapOf("json" to json))) {
        // Nulling jsonText undoes what the Edit JSON button set.
        edits.clear(); jsonText.value = null
    }
}
