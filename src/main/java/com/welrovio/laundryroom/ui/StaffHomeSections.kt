/*
 * The sections of the Housing staff home (HousingStaffHomeContent): the notices sent with who
 * read them, the incidents and floors opened to Housing, the RAs, the accounts invited, and the
 * dialog that writes a notice.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.StaffHome
import com.welrovio.laundryroom.data.tr
import com.welrovio.laundryroom.store.AppStore

/** The notices sent: to whom, how many read them, each RA's answer; the sender's own can be withdrawn. */
@Composable
internal fun ColumnScope.SentContent(h: StaffHome, c: LaundryColors, withdrawing: MutableState<StaffHome.Sent?>) {
    if (h.notices.isEmpty()) Text("Nothing sent yet.", color = c.secondary, fontSize = 14.sp)
    h.notices.forEach { n ->
        key(n.id) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                RawText(n.title, color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                RawText(n.text, color = c.ink, fontSize = 14.sp, lineHeight = 19.sp)
                val to = if (n.to == "ras") "To RAs" else "To residents"
                RawText(
                    listOfNotNull(tr(to), n.by, n.at).joinToString(" · "),
                    color = c.secondary, fontSize = 12.sp,
                )
                Text("${n.read} of ${n.recipients} read", color = c.secondary, fontSize = 12.sp)
                n.ras?.forEach { ra ->
                    RawText(
                        listOfNotNull(ra.name, ra.floor, tr(ra.state), ra.reply).joinToString(" · "),
                        color = c.secondary, fontSize = 12.sp,
                    )
                }
                if (n.mine) OutlinePillButton("Withdraw", { withdrawing.value = n }, color = c.red)
            }
        }
    }
}

/** The incidents reported to Housing, each with its stage and floor. */
@Composable
internal fun ColumnScope.IncidentsContent(rows: List<StaffHome.StaffIncident>, c: LaundryColors) {
    if (rows.isEmpty()) Text("No open incidents.", color = c.secondary, fontSize = 14.sp)
    rows.forEach { inc ->
        key(inc.id) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RawText("${inc.emoji} ${inc.title}", Modifier.weight(1f), color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Tag(inc.stageLabel.ifEmpty { inc.stage }, if (inc.stage == "open") c.amber else c.secondary)
                }
                RawText(listOfNotNull(inc.floor, inc.where, inc.toHousing.ifEmpty { null }).joinToString(" · "), color = c.secondary, fontSize = 13.sp)
                inc.details?.let { RawText(it, color = c.ink, fontSize = 14.sp) }
            }
        }
    }
}

/** The posts and events the floors opened to Housing. */
@Composable
internal fun ColumnScope.OpenedContent(h: StaffHome, c: LaundryColors) {
    if (h.openedPosts.isEmpty() && h.openedEvents.isEmpty()) {
        Text("No floor has opened anything to Housing.", color = c.secondary, fontSize = 14.sp)
    }
    h.openedPosts.forEach { p ->
        key("p${p.id}") {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                RawText(p.text, color = c.ink, fontSize = 14.sp, lineHeight = 19.sp)
                RawText(listOf(p.by, p.floor, p.at).filter { it.isNotEmpty() }.joinToString(" · "), color = c.secondary, fontSize = 12.sp)
            }
        }
    }
    h.openedEvents.forEach { e ->
        key("e${e.id}") {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                RawText("${e.emoji} ${e.title}", color = c.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                RawText(listOfNotNull(e.`when`, e.place, e.floor).filter { it.isNotEmpty() }.joinToString(" · "), color = c.secondary, fontSize = 12.sp)
            }
        }
    }
}

/** The building's RAs by floor. */
@Composable
internal fun ColumnScope.RasContent(h: StaffHome, c: LaundryColors) {
    if (h.ras.isEmpty()) Text("No RAs yet.", color = c.secondary, fontSize = 14.sp)
    h.ras.forEach { (name, floor) ->
        RawText(listOf(name, floor).filter { it.isNotEmpty() }.joinToString(" · "), color = c.ink, fontSize = 14.sp)
    }
}

/** The invites made, and the button that invites an account. */
@Composable
internal fun ColumnScope.AccountsContent(
    accounts: StaffHome.Accounts,
    store: AppStore,
    h: StaffHome,
    again: () -> Unit,
    inviting: MutableState<Boolean>,
) {
    val c = Laundry.colors
    accounts.invites.forEach { iv ->
        key(iv.id) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RawText(iv.name, Modifier.weight(1f), color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Tag(iv.status, if (iv.status == "live") c.blue else c.secondary)
                }
                RawText(listOfNotNull(iv.kindLabel, iv.floor, iv.by, iv.until.ifEmpty { null }).joinToString(" · "), color = c.secondary, fontSize = 12.sp)
            }
        }
    }
    // Kinds come from the server; without any there is nothing to invite to.
    if (accounts.kinds.isNotEmpty()) OutlinePillButton("Invite an account…", { inviting.value = true }, Modifier.fillMaxWidth())
}

/**
 * Writes a notice [to] the residents or the RAs. Send stays off until the title and text have
 * words; [onSent] runs once the server took it.
 */
@Composable
internal fun NoticeDialog(store: AppStore, h: StaffHome, to: String, onDismiss: () -> Unit, onSent: () -> Unit) {
    val c = Laundry.colors
    var title by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (to == "ras") "Notice to RAs" else "Notice to residents") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(title, { title = it.take(h.maxTitle) }, Modifier.fillMaxWidth(), label = { Text("Title") }, singleLine = true)
                OutlinedTextField(text, { text = it.take(h.maxText) }, Modifier.fillMaxWidth(), label = { Text("What it says") }, minLines = 3)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    store.launch {
                        val r = store.act("/api/housing/notice", mapOf("to" to to, "title" to title.trim(), "text" to text.trim()))
                        if (r?.ok == true) onSent()
                    }
                },
                enabled = title.isNotBlank() && text.isNotBlank() && !store.isBusy,
            ) { Text("Send", color = c.blue, fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { CancelButtonLabel(c) } },
    )
}
