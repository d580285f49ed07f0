package com.welrovio.laundryroom.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.welrovio.laundryroom.store.AppStore

// Asks the server to reset the admin settings; on success the local edits are cleared.
suspend fun resetAdminSettings(
    store: AppStore,
    edits: SnapshotStateMap<String, String>,
) {
    // Edits stay untouched when adminAct returns false, so a failed reset loses nothing.
    if (store.adminAct("/api/admin/settings", mapOf("reset" to true))) edits.clear()
}
