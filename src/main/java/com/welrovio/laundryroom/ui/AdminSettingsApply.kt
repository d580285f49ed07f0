/*
 * Posts pending setting changes under a set key to the admin settings endpoint, clearing local
 * edits only when adminAct returns true.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.welrovio.laundryroom.store.AppStore

private suspend fun adminSettingsApply(store: AppStore, changes: Map<String, Any>, edits: SnapshotStateMap<String, String>) {
    if (store.adminAct("/api/admin/settings", mapOf("set" to changes))) edits.clear()
}
