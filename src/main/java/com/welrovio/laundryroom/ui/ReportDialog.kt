package com.welrovio.laundryroom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.ReportReason

/// Asks a person why they are reporting something, with an optional note.
/// The body scrolls when it is taller than the screen.
@Composable
fun ReportDialog(
    title: String,
    message: String?,
    onReport: (ReportReason, String) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = Laundry.colors
    // The note is shared by every reason and trimmed only when sent, so "  " is sent as an empty
    // note.
    var why by remember { mutableStateOf("") }
    // There is no confirm button. Tapping a reason row sends the report straight away, so each
    // reason acts as its own confirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = c.blue) } },
        title = { Text(title) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Both null and "" show no message line.
                if (!message.isNullOrEmpty()) {
                    Text(message, fontSize = 14.sp, lineHeight = 19.sp, color = c.secondary)
                }
                // An edit that would go past 200 characters is dropped whole rather than cut
                // short. A long paste leaves the field as it was.
                OutlinedTextField(
                    value = why,
                    onValueChange = { if (it.length <= 200) why = it },
                    placeholder = { Text("Why? (optional)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                )
                for (reason in ReportReason.entries) {
                    // Keyed by reason.key so each row keeps its identity if the entry order
                    // changes.
                    key(reason.key) { PersonChoice(reason.label) { onReport(reason, why.trim()) } }
                }
            }
        },
    )
}
