/*
 * A dialog edits two fields, phone and hours, held in remembered state that starts from the
 * existing number or is empty. Its confirm button builds a save request from those fields plus the
 * number's other values. It sends the request through saveSafetyNumber, which calls onDone only
 * when the server answers ok. Dismissing the dialog or pressing Cancel calls onDismiss and saves
 * nothing.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welrovio.laundryroom.data.SafetyNumber
import com.welrovio.laundryroom.store.AppStore

/**
 * Adds or changes the housing number on the residents' Safety card: its phone and, when given,
 * the hours it answers on weekdays.
 */
@Composable
internal fun HousingNumberDialog(store: AppStore, number: SafetyNumber?, onDismiss: () -> Unit, onDone: () -> Unit) {
    val colors = Laundry.colors
    // The fields are seeded once from number, and remember keeps them across recompositions, so a
    // later change to number does not reset what was typed.
    val phone = remember { mutableStateOf(number?.phone ?: "") }
    val hours = remember { mutableStateOf(number?.hours ?: "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Housing number") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each change is cut to 30 characters (40 for hours), so pasting a longer string
                // keeps only its start.
                OutlinedTextField(phone.value, { phone.value = it.take(30) }, Modifier.fillMaxWidth(), label = { Text("Phone") }, singleLine = true)
                OutlinedTextField(hours.value, { hours.value = it.take(40) }, Modifier.fillMaxWidth(), label = { Text("Hours (optional)") }, singleLine = true)
            }
        },
        confirmButton = { HousingNumberDialogContent(number, store, onDone, phone, hours, colors) },
        dismissButton = { TextButton(onClick = onDismiss) { HousingNumberCancelLabel(colors) } },
    )
}

@Composable
private fun HousingNumberDialogContent(
    number: SafetyNumber?,
    store: AppStore,
    onDone: () -> Unit,
    phone: MutableState<String>,
    hours: MutableState<String>,
    colors: LaundryColors,
) {
    // The body keeps an existing number's label and note, or uses Housing Office and an empty note
    // for a new one. weekdays is true only when hours has text: hours "9-5" sends weekdays true
    // and hours "9-5", while blank hours sends weekdays false and no hours key. The button stays
    // disabled while phone is blank or the store is busy.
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
