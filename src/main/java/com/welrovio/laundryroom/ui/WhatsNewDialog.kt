/*
 * Shows one version's notes as an alert dialog: a title naming [entry], a scrolling column with
 * one bulleted row per line, and a Got it button. The dialog keeps no shown-or-hidden state of its
 * own, since the button and a dismiss request both only call [onDismiss].
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * What changed in this version, shown once per new version. [entry] is the short version the
 * store wants shown; [lines] become bullets.
 */
@Composable
fun WhatsNewDialog(entry: String, lines: List<String>, onDismiss: () -> Unit) {
    val colors = Laundry.colors
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("What's new in $entry") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // An empty [lines] list leaves just the title and the button.
                lines.forEach { line ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The bullet is its own Text in the Row, so a long line wraps under its
                        // own first word rather than under the bullet.
                        Text("•", color = colors.secondary, fontSize = 14.sp)
                        Text(line, color = colors.ink, fontSize = 14.sp)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Got it", color = colors.blue) } },
    )
}
