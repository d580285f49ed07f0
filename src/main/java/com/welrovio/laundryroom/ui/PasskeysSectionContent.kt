/*
 * Shows the passkeys in state.me as a list inside a column, with a message when there are none and
 * an optional Add button. Each passkey gets a row with its label, a detail line from
 * Texts.passkeyLine and a Remove button. Remove deletes nothing here: it only writes the passkey
 * into the shared toRemove state, and whoever holds that state acts on it. Adding runs addPasskey
 * through store.launch.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.data.PasskeyInfo
import com.welrovio.laundryroom.data.Texts
import com.welrovio.laundryroom.store.AppStore

private class PasskeysSectionContent(
    private val state: LaundryState,
    private val colors: LaundryColors,
    private val store: AppStore,
    private val toRemove: MutableState<PasskeyInfo?>,
) {
    @Composable
    fun invoke(columnScope: ColumnScope) {
        // The empty message does not end the method, so the Add button below still appears when
        // passkeys are available.
        if (state.me.passkeys.isEmpty()) {
            Text("No passkeys yet.", color = colors.secondary, fontSize = 15.sp)
        }
        state.me.passkeys.forEach { passkey ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PasskeyIcon()
                // weight(1f) lets the text column take the row's leftover width, which keeps the
                // Remove button at the right edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(passkey.label, color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(Texts.passkeyLine(passkey), color = colors.secondary, fontSize = 13.sp)
                }
                // Both buttons are disabled while store.isBusy() returns true.
                OutlinePillButton("Remove", { toRemove.value = passkey }, color = colors.red, enabled = !store.isBusy())
            }
        }
        if (store.passkeysAvailable) {
            OutlinePillButton("Add a passkey", { store.launch { addPasskey(store) } }, secondary = true, enabled = !store.isBusy())
        }
    }
}
