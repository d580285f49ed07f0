package com.welrovio.laundryroom.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.SafetyNumber
import com.welrovio.laundryroom.store.AppStore

/**
 * The admin's safety sub-page: the contacts the residents' Safety page lists (edit, move up,
 * remove) and the members who may not send urgent alerts (unban). Loaded each time it opens.
 */
@Composable
fun AdminSafetyScreen(store: AppStore, onBack: () -> Unit) {
    val c = Laundry.colors
    BackHandler(onBack = onBack)
    LaunchedEffect(Unit) { store.loadAdminSafety() }
    // The contact being edited or removed; the dialogs below sit over the whole screen.
    val draft = remember { mutableStateOf<NumberDraft?>(null) }
    val removing = remember { mutableStateOf<SafetyNumber?>(null) }

    Column(Modifier.fillMaxSize()) {
        BackRow("Admin", onBack)
        Refreshable(store, { store.loadAdminSafety() }) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp).padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                ScreenTitle("Safety contacts")
                val safety = store.adminSafety
                if (safety == null) {
                    Text("Loading…", color = c.secondary, fontSize = 15.sp)
                } else {
                    Section(null, "What the residents' Safety page lists, in this order.") {
                        with(AdminSafetyContacts(c, safety, store, draft, removing)) { Content() }
                    }
                    Section("Banned from urgent alerts") {
                        if (safety.banned.isEmpty()) Text("Nobody is banned.", color = c.secondary, fontSize = 14.sp)
                        for (b in safety.banned) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(b.name, color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                                    if (b.until.isNotEmpty()) Text("Until ${b.until}", color = c.secondary, fontSize = 13.sp)
                                }
                                TextButton(onClick = { store.launch { unbanContact(store, b) } }) { Text("Unban", color = c.blue) }
                            }
                        }
                    }
                }
            }
        }
    }

    draft.value?.let { d -> NumberDraftDialog(store, d) { draft.value = null } }

    // The state is cleared before launching, so the dialog closes at once.
    removing.value?.let { n ->
        ConfirmDialog(
            title = "Remove ${n.label}?",
            message = "It no longer shows on the Safety page.",
            confirmLabel = "Remove",
            onConfirm = {
                removing.value = null
                store.launch { store.adminSafetyAct(mapOf("action" to "remove", "id" to n.id)) }
            },
            onDismiss = { removing.value = null },
            destructive = true,
        )
    }
}

/** Edits a contact's label and phone; Save sends the whole draft and closes only when the server took it. */
@Composable
private fun NumberDraftDialog(store: AppStore, start: NumberDraft, onDismiss: () -> Unit) {
    val d = remember(start) { mutableStateOf(start) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val n = d.value
                store.launch {
                    val saved = store.adminSafetyAct(mapOf(
                        "action" to "save", "id" to n.id, "preset" to n.preset, "label" to n.label, "phone" to n.phone,
                        "note" to n.note, "url" to n.url, "urlLabel" to n.urlLabel, "hours" to n.hours, "weekdays" to n.weekdays,
                    ))
                    if (saved) onDismiss()
                }
            }) { SaveButtonLabel(Laundry.colors) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { CancelLabel() } },
        title = { Text("Edit contact") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                LabeledField("Label", d.value.label) { d.value = d.value.copy(label = it) }
                LabeledField("Phone", d.value.phone) { d.value = d.value.copy(phone = it) }
            }
        },
    )
}
