/*
 * Draws two buttons in a column; neither sends a request, each only sets shared state that other
 * UI code reacts to.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.welrovio.laundryroom.data.AdminSettings
import com.welrovio.laundryroom.store.AppStore

/** Buttons that open the JSON editor and ask to reset the settings. */
class AdminSettingsSection(
    private val settings: AdminSettings,
    private val store: AppStore,
    private val colors: LaundryColors,
    private val jsonText: MutableState<String?>,
    private val confirmReset: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // A non-null jsonText opens the editor, so a null settings.json becomes an empty string
        // and the editor still opens.
        OutlinePillButton("Edit JSON\u2026", { jsonText.value = settings.json ?: "" }, enabled = !store.isBusy)
        // Only raises the reset request; both buttons are disabled while the store is busy.
        OutlinePillButton("Reset to defaults\u2026", { confirmReset.value = true }, color = colors.red, enabled = !store.isBusy)
    }
}
