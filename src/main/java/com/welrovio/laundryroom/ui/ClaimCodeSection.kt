/*
 * Renders a masked single-line code field and a button that sends a claim action with the entered
 * code through the store's coroutine launcher, clearing the shared code state only when rolesAct
 * reports success.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation

import com.welrovio.laundryroom.store.AppStore

@Composable
internal fun ClaimCodeSection(store: AppStore, code: MutableState<String>) {
    OutlinedTextField(
        value = code.value,
        onValueChange = { code.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Code") },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
    )
    PillButton(
        "Become the Developer",
        onClick = {
            val value = code.value
            store.launch {
                // The code was read before launching, so edits made while the request runs don't
                // change what is sent, and a failed claim leaves the typed text for a retry.
                if (store.rolesAct(mapOf("action" to "claim", "code" to value))) code.value = ""
            }
        },
        enabled = code.value.isNotBlank() && !store.isBusy,
    )
}
