/*
 * Text button that hands the edited JSON to adminSettingsJsonSave in a store-launched coroutine,
 * showing the Save label and disabled while the store is busy.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.welrovio.laundryroom.data.Texts
import com.welrovio.laundryroom.store.AppStore

@Composable
internal fun SettingsSaveButton(
    store: AppStore, text: String,
    edits: SnapshotStateMap<String, String>,
    jsonText: MutableState<String?>,
    c: LaundryColors,
) {
    // The text goes through Texts.straightQuotes before the launch, so the coroutine sends that
    // result as it stood at the click.
    TextButton(onClick = { val s = Texts.straightQuotes(text); store.launch { adminSettingsJsonSave(store, s, edits, jsonText) } }, enabled = !store.isBusy) {
        SettingsSaveButtonLabel(c)
    }
}
