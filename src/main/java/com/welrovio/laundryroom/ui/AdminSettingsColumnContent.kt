/*
 * Renders two outlined pill buttons for admin settings: one opens the JSON editor, the other asks
 * for a reset confirmation. Neither calls the store; each only writes caller-owned state, and both
 * are disabled while the store is busy.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.welrovio.laundryroom.data.AdminSettings
import com.welrovio.laundryroom.store.AppStore

@Composable
internal fun ColumnScope.SettingsColumnContent(
    settings: AdminSettings,
    store: AppStore,
    c: LaundryColors,
    jsonText: MutableState<String?>,
    confirmReset: MutableState<Boolean>,
) {
    // A null settings json opens the editor with an empty string.
    OutlinePillButton("Edit JSON…", onClick = { jsonText.value = settings.json ?: "" }, enabled = !store.isBusy)
    OutlinePillButton("Reset to defaults…", onClick = { confirmReset.value = true }, enabled = !store.isBusy, color = c.red)
}
