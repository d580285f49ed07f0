/*
 * Lets the user enter an admin code and claim admin rights through the store. The text lives in
 * the caller's MutableState, so it outlives this composable, and it is cleared only after
 * store.claimAdmin reports success inside a coroutine started by store.launch.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp

import com.welrovio.laundryroom.store.AppStore

// Section body: admin code entry; the code is cleared once the claim succeeds.
@Composable
internal fun ColumnScope.AdminCodeSection(
    focus: FocusManager,
    store: AppStore,
    adminCode: MutableState<String>
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.weight(1f)) {
            PasswordField(adminCode.value, { adminCode.value = it }, "Admin code")
        }
        // The button stays disabled while the code is blank after trimming, such as "   ", or
        // while store.isBusy is true.
        OutlinePillButton(
            "Unlock",
            {
                focus.clearFocus()
                // The code is trimmed and read before launching, so the claim uses the text as it
                // was at the tap.
                val code = adminCode.value.trim()
                store.launch {
                    if (store.claimAdmin(code)) {
                        adminCode.value = ""
                    }
                }
            },
            enabled = adminCode.value.trim().isNotEmpty() && !store.isBusy
        )
    }
}
