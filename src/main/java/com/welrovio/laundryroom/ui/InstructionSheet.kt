package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.Machine
import com.welrovio.laundryroom.data.Texts
import com.welrovio.laundryroom.store.AppStore

/**
 * Leave a note on your running [machine] for whoever finds it done: where to put the laundry.
 * The room's places are offered as chips; an empty note removes it.
 */
@Composable
fun InstructionSheet(store: AppStore, machine: Machine, onDismiss: () -> Unit) {
    val c = Laundry.colors
    var text by remember { mutableStateOf(machine.instruction.orEmpty()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Leave a note") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("If someone finds it done, where should they put it?", color = c.secondary, fontSize = 14.sp)
                for (place in Texts.places(store.state)) {
                    ChoiceChip(place, selected = text == place, modifier = Modifier.fillMaxWidth(), onClick = { text = place })
                }
                // An edit past the limit is dropped whole, as the report note does.
                OutlinedTextField(
                    value = text,
                    onValueChange = { if (it.length <= Texts.INSTRUCTION_LIMIT) text = it },
                    placeholder = { Text("Or write your own") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                store.launch { store.setInstruction(machine, text.trim()) }
            }) { SaveButtonLabel(c) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = c.blue) } },
    )
}
