package com.welrovio.laundryroom.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.welrovio.laundryroom.data.SafetyNumber
import com.welrovio.laundryroom.store.AppStore

@Composable
private fun HousingNumberDialogContent(
    number: SafetyNumber?,
    store: AppStore,
    onDone: () -> Unit,
    phone: MutableState<String>,
    hours: MutableState<String>,
    colors: LaundryColors,
) {
    // A new number falls back to the "Housing Office" label and an empty note. Weekdays is true
    // exactly when hours were typed, and hours is sent only then. A blank phone or a busy store
    // disables Save.
    TextButton(
        onClick = {
            val body = mutableMapOf<String, Any?>(
                "action" to "save",
                "preset" to "housing",
                "label" to (number?.label ?: "Housing Office"),
                "phone" to phone.value.trim(),
                "note" to (number?.note ?: ""),
                "weekdays" to hours.value.isNotBlank(),
            )
            // An existing number is updated in place
            number?.id?.let { body["id"] = it }
            if (hours.value.isNotBlank()) body["hours"] = hours.value.trim()
            store.launch { saveSafetyNumber(store, body, onDone) }
        },
        enabled = phone.value.isNotBlank() && !store.isBusy,
    ) {
        HousingNumberSaveLabel(colors)
    }
}
