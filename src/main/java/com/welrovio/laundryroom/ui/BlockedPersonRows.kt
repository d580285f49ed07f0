/*
 * Shows the user's blocked people as rows, each with their name and a button that launches an
 * unblock through the store. The buttons are disabled while the store reports it is busy.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.store.AppStore

/**
 * One row per blocked person, each with a button to unblock them.
 */
@Composable
internal fun BlockedPersonRows(state: LaundryState, colors: LaundryColors, store: AppStore) {
    // Keying each row by id keeps its remembered callback with the right person when the list
    // changes.
    state.me.blocked.forEach { blockedPerson ->
        key(blockedPerson.id) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 1f weight gives the name the spare width, which pushes the button to the
                // row's end.
                RawText(blockedPerson.name, Modifier.weight(1f), color = colors.ink,
                    fontSize = 16.sp)
                // Remembered per store and person, so recompositions reuse this callback.
                val unblock: () -> Unit = remember(store, blockedPerson) {
                    { store.launch { unblockPerson(store, blockedPerson) } }
                }
                TextButton(
                    enabled = !store.isBusy,
                    onClick = unblock,
                    content = UnblockLabel(colors),
                )
            }
        }
    }
}
