/*
 * Shows an admin-code row: a password field backed by shared mutable state beside an Unlock
 * button, which clears focus and asks the store, in a launched task, to claim admin with the
 * trimmed code.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import com.welrovio.laundryroom.store.AppStore

private class AdminCodeRow(
    private val store: AppStore,
    private val adminCode: MutableState<String>,
    private val focusManager: FocusManager,
) {
    @Composable
    operator fun invoke() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Weight 1f gives the field all width left after the button and the 10 dp gap.
            Box(Modifier.weight(1f)) {
                PasswordField(
                    value = adminCode.value,
                    onValueChange = { adminCode.value = it },
                    label = "Admin code",
                )
            }
            // The button needs a non-blank code and an idle store, so whitespace-only input such
            // as "  " keeps it disabled.
            OutlinePillButton(
                text = "Unlock",
                enabled = adminCode.value.trim().isNotEmpty() && !store.isBusy,
                onClick = {
                    focusManager.clearFocus()
                    val code = adminCode.value.trim()
                    // Clear the entered code only once the claim succeeds
                    store.launch {
                        // The claim uses the code trimmed at click time, so later edits to the
                        // field do not change what is sent.
                        if (store.claimAdmin(code)) adminCode.value = ""
                    }
                },
            )
        }
    }
}
