/*
 * A small state machine drives the dialog for one person: a remembered step starts at Menu, menu
 * choices move it to a report or block step, and a report that is sent moves it on to AlsoBlock.
 * The caller controls whether anything shows through the nullable person and onDismiss. AppStore
 * does the reporting and blocking inside coroutines started with store.launch. A blocked person
 * skips the steps and gets only the unblock confirmation.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.Texts
import com.welrovio.laundryroom.store.AppStore

/**
 * Renders the dialog for the tapped person: a menu of report and block
 * choices, or an unblock prompt if they are already blocked. Blocking or
 * reporting acts on the [person] it was opened for.
 */
@Composable
fun PersonDialogs(
    store: AppStore,
    person: PersonRef?,
    onDismiss: () -> Unit,
) {
    // A null person draws nothing, so clearing the caller's selection is how every dialog here
    // closes.
    if (person == null) return
    // The step is keyed on person, so passing a different person value restarts the flow at Menu
    // instead of carrying over a half-finished report.
    var step by remember(person) { mutableStateOf(PersonStep.Menu) }

    if (person.blocked) {
        // A blocked person only ever offers to unblock.
        ConfirmDialog(
            title = "Unblock this person?",
            message = "You blocked them, so you don't see their name or the notes they leave. Unblock to see them again.",
            confirmLabel = "Unblock",
            onDismiss = onDismiss,
            onConfirm = {
                onDismiss()
                store.launch { store.block(person.uid, false) }
            },
        )
        // Returning here keeps the step-based dialogs from also being drawn for a blocked person,
        // whatever the step holds.
        return
    }

    when (step) {
        PersonStep.Menu -> {
            val c = Laundry.colors
            AlertDialog(
                onDismissRequest = onDismiss,
                title = { RawText(person.name) },
                text = {
                    Column(
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // The note text and the choice to report it appear only when the person
                        // has a note. Without one, the menu offers just the name report and block.
                        if (person.note != null) {
                            Text(
                                Texts.personNote(person.note),
                                fontSize = 14.sp,
                                lineHeight = 19.sp,
                                color = c.secondary,
                                modifier = Modifier.padding(bottom = 8.dp),
                            )
                        }
                        if (person.note != null) {
                            PersonChoice("Report the note") { step = PersonStep.ReportNote }
                        }
                        PersonChoice("Report the name") { step = PersonStep.ReportName }
                        PersonChoice("Block this person") { step = PersonStep.Block }
                    }
                },
                confirmButton = {},
                dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = c.secondary) } },
            )
        }

        // Both report kinds share one dialog. isNote picks the kind string sent to the store, and
        // only note reports pass the machine and put the note into the message.
        PersonStep.ReportNote, PersonStep.ReportName -> {
            val isNote = step == PersonStep.ReportNote
            ReportDialog(
                title = Texts.reportTitle(person.name, isNote),
                message = Texts.reportMessage(person.name, if (isNote) person.note else null),
                onDismiss = onDismiss,
                onReport = { category, details ->
                    store.launch {
                        val sent = store.report(
                            person.uid,
                            if (isNote) "note" else "name",
                            if (isNote) person.machine else null,
                            details,
                            category,
                        )
                        // report says whether it was sent. On true, the dialog stays open and
                        // moves on to offer blocking; on false, it closes.
                        if (sent) step = PersonStep.AlsoBlock else onDismiss()
                    }
                },
            )
        }

        // Blocking from the menu and the block offer after a report share one confirmation. They
        // differ in title, message and dismiss label: No after a report, Cancel from the menu. The
        // last argument is true only for the Block step.
        PersonStep.Block, PersonStep.AlsoBlock -> {
            val offeredAfterReport = step == PersonStep.AlsoBlock
            // Confirming closes the dialog first and then starts the block in the store's scope,
            // so the dialog does not wait for the store call to finish.
            ConfirmDialog(
                title = if (offeredAfterReport) Texts.alsoBlockTitle(person.name)
                else Texts.blockTitle(person.name),
                message = if (offeredAfterReport)
                    "Then you won't see their name or notes any more. You can undo it on the You page."
                else
                    "You won't see their name or the notes they leave any more. They aren't told. You can undo it on the You page.",
                confirmLabel = "Block",
                onConfirm = {
                    onDismiss()
                    store.launch { store.block(person.uid, true) }
                },
                onDismiss = onDismiss,
                dismissLabel = if (offeredAfterReport) "No" else "Cancel",
                step == PersonStep.Block,
            )
        }
    }
}
