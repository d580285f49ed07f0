/*
 * A single-line, full-width text field bound to the shared name state, which caps input at 40
 * characters.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

private class AdminFacilitiesNameField(
    private val name: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // take(40) truncates, so pasting 50 characters keeps the first 40 instead of rejecting the
        // edit.
        OutlinedTextField(
            value = name.value, onValueChange = { name.value = it.take(40) },
            modifier = Modifier.fillMaxWidth(), singleLine = true
        )

    }
}
