package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/// Asks for the password a role change needs; hands back null when cancelled.
@Composable
fun PasswordDialog(onDone: (String?) -> Unit) {
    val c = Laundry.colors
    var pass by remember { mutableStateOf("") }
    // Continue stays disabled while the field is empty, so onDone receives either a non-empty
    // password or null for cancel and dismiss.
    AlertDialog(
        onDismissRequest = { onDone(null) },
        confirmButton = { TextButton(onClick = { onDone(pass) }, enabled = pass.isNotEmpty()) { Text("Continue", color = c.secondary) } },
        dismissButton = { TextButton(onClick = { onDone(null) }) { Text("Cancel", color = c.secondary) } },
        title = { Text("Password needed") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("This change needs your password. You won't be asked again for 5 minutes.",
                    color = c.secondary, fontSize = 14.sp)
                OutlinedTextField(
                    value = pass, onValueChange = { pass = it },
                    label = { Text("Password") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth())
            }
        }
    )
}
