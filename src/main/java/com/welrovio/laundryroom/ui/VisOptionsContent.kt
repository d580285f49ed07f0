/*
 * Builds a column with one choice per schema visibility option for a single field, adding a check
 * to the option that matches its current setting. A pick clears the shared menu state first, then
 * launches a save that maps privacy for that field to the option key.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember

import com.welrovio.laundryroom.data.ProfileInfo
import com.welrovio.laundryroom.data.ProfileTexts
import com.welrovio.laundryroom.store.AppStore

// Lists the visibility options for field [s]; picking one closes the menu and saves the choice.
internal class VisOptionsContent(
    private val info: ProfileInfo,
    private val s: String,
    private val store: AppStore,
    private val state: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        Column {
            for (o in info.schema.vis) {
                // Keying by option key keeps each row's remembered callback with its own option
                // when the list changes.
                key(o.key) {
                    val cur = if (info.vis(s) == o.key) "  ✓" else ""
                    val onPick: () -> Unit = remember(store, s, o) {
                        {
                            state.value = null
                            store.launch { store.saveProfile(mapOf("privacy" to mapOf(s to o.key))) }
                        }
                    }
                    // The short text is cut to three characters and then trimmed before it goes
                    // into the label.
                    PersonChoice("${ProfileTexts.visShort(o.key).take(3).trim()}  ${o.label}$cur", onPick)
                }
            }
        }
    }
}
