package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.store.AppStore

/**
 * The store drives each unblock; this class only reads state and renders the list.
 */
internal class BlockedPeopleContent(
    private val state: LaundryState,
    private val colors: LaundryColors,
    private val store: AppStore,
) {
    @Composable
    fun ColumnScope.Content() {
        // One row per blocked person, keyed by id so rows keep their state when the list changes.
        state.me.blocked.forEach { person ->
            key(person.id) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the name all leftover width, so the button sits at the
                    // row's end.
                    RawText(person.name, Modifier.weight(1f), colors.ink, 16.sp)
                    // Disabled whenever store.isBusy is true; the unblock runs inside
                    // store.launch, not in the click handler.
                    TextButton(
                        onClick = { store.launch { unblockPerson(store, person) } },
                        enabled = !store.isBusy,
                    ) {
                        UnblockLabel(colors)
                    }
                }
            }
        }
    }
}
