/*
 * Shows a member as a tappable card and, for one member, a bottom sheet whose menu leads to
 * dialogs for reporting or blocking them. PersonSheet keeps one nullable step state. The sheet's
 * menu callback sets it to Menu, the menu's buttons move it to a Reason with a kind or to Block,
 * and every send, confirm or dismiss sets it back to null. That closes the dialog but leaves the
 * sheet open, except after blocking. Reports and blocks are handed to store.launch, so the dialogs
 * close without waiting for the store call.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.welrovio.laundryroom.data.MemberCard
import com.welrovio.laundryroom.data.ProfileReasons
import com.welrovio.laundryroom.data.ReportReason
import com.welrovio.laundryroom.store.AppStore

/** One member shown as a clickable card. */
@Composable
internal fun MemberTile(store: AppStore, card: MemberCard, modifier: Modifier, onClick: () -> Unit) {
    val colors = Laundry.colors
    GlassCard(
        modifier
            .clickable(role = Role.Button, onClick = onClick),
        radius = 18.dp,
        padding = 12.dp,
    ) {
        MemberTileContent(card, store, colors)
    }
}

/**
 * The sheet for one person. Its menu lets you report their name, picture or
 * profile, or block them.
 */
@Composable
fun PersonSheet(store: AppStore, m: MemberCard, subtitle: String? = null, onDismiss: () -> Unit) {
    val card = m
    val colors = Laundry.colors
    val handler = LocalUriHandler.current
    // null while no dialog is open
    var step by remember { mutableStateOf<MemberStep?>(null) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        PersonSheetContent(subtitle, store, card, colors, handler, onMenu = { step = MemberStep.Menu })
    }

    // Binding step to a local val lets the Reason branch read current.kind, since a delegated var
    // can't be smart-cast.
    when (val current = step) {
        MemberStep.Menu -> {
            AlertDialog(
                onDismissRequest = { step = null },
                confirmButton = {},
                dismissButton = {
                    TextButton(onClick = { step = null }) { Text("Cancel", color = colors.secondary) }
                },
                title = { Text(card.name) },
                text = {
                    Column {
                        TextButton(onClick = { step = MemberStep.Reason("name") }) { Text("Report name") }
                        TextButton(onClick = { step = MemberStep.Reason("avatar") }) { Text("Report photo") }
                        TextButton(onClick = { step = MemberStep.Reason("profile") }) { Text("Report profile") }
                        TextButton(onClick = { step = MemberStep.Block }) { Text("Block ${card.name}") }
                    }
                },
            )
        }
        is MemberStep.Reason -> {
            // For example, kind "name" matches neither listed case and falls to else, so the title
            // quotes the member's name in curly quotes.
            val title = when (current.kind) {
                "avatar" -> "Why report this photo?"
                "profile" -> "Why report this profile?"
                else -> "Why report the name \u201c${card.name}\u201d?"
            }
            // Photo reports send a reason key of their own choosing (with "not them"). Name and
            // profile reports send a ReportReason's key. Each sends its kind.
            if (current.kind == "avatar") {
                // Clearing step before launching the report closes the dialog at once, whatever
                // the store call later does.
                ProfileReportDialog(
                    title,
                    onSend = { reason, why ->
                        step = null
                        store.launch { store.reportProfile(card.id, "avatar", reason, why) }
                    },
                    onDismiss = { step = null },
                )
            } else {
                ReportDialog(
                    title,
                    "The admins get it right away and decide.",
                    { reason: ReportReason, why: String ->
                        step = null
                        // In this branch current.kind can only be "name" or "profile", so the kind
                        // is sent as chosen in the menu.
                        store.launch { store.reportProfile(card.id, current.kind, reason.key, why) }
                    },
                    { step = null },
                )
            }
        }
        MemberStep.Block -> {
            // On confirm the dialog and the whole sheet are both dismissed before blockMember is
            // launched, so the user doesn't stay on the sheet of someone they just blocked.
            ConfirmDialog(
                title = "Block ${card.name}?",
                message = "You won't see their name, picture or notes any more. They aren't told. You can undo it on the You page.",
                confirmLabel = "Block",
                onConfirm = {
                    step = null
                    onDismiss()
                    store.launch { blockMember(store, card) }
                },
                onDismiss = { step = null },
                destructive = true,
            )
        }
        // With no step, only the sheet is drawn.
        null -> {}
    }
}

@Composable
private fun ProfileReportDialog(title: String, onSend: (reason: String, why: String) -> Unit, onDismiss: () -> Unit) {
    val colors = Laundry.colors
    // The note is remembered inside this dialog, so each time the dialog is opened anew the field
    // starts empty. ProfileReportReasons only reads the note and reports edits back.
    var why by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel", color = colors.secondary) }
        },
        title = { Text(title) },
        text = {
            ProfileReportReasons(
                colors,
                why,
                onWhyChange = { why = it },
                onSend = { reason -> onSend(reason, why) },
            )
        },
    )
}

/** The reasons a photo can be reported for, "not them" first, each sending at once, over a note field. */
@Composable
private fun ProfileReportReasons(colors: LaundryColors, why: String, onWhyChange: (String) -> Unit, onSend: (reason: String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(
            value = why,
            onValueChange = { if (it.length <= 200) onWhyChange(it) },
            placeholder = { Text("Why? (optional)", color = colors.secondary) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Tapping "not them" sends its own key straight away, together with whatever note has been
        // typed so far.
        PersonChoice(ProfileReasons.NOT_THEM_LABEL) { onSend(ProfileReasons.NOT_THEM_KEY) }
        // Every ReportReason entry follows in enum order, and each tap sends that reason's key at
        // once.
        for (reason in ReportReason.entries) {
            PersonChoice(reason.label) { onSend(reason.key) }
        }
    }
}
