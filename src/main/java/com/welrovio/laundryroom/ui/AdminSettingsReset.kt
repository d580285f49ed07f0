/*
 * Asks the admin settings endpoint to reset to defaults, clearing pending edits only when adminAct
 * returns true.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.welrovio.laundryroom.store.AppStore

private suspend fun adminSettingsReset(store: AppStore, edits: SnapshotStateMap<String, String>) {
    if (store.adminAct("/api/admin/settings", mapOf("reset" to true))) edits.clear()
}
