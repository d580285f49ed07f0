/*
 * Shows the dialog for the current ReplyStep of a message-board reply. It starts with a menu of
 * actions and moves to a confirmation, report or text-input dialog for the chosen action. All
 * navigation goes through onStep: a step opens the next dialog and null closes it. Confirm
 * handlers start the matching action with store.launch. The reply's own flags and the isAdmin and
 * canSafety arguments decide which actions are offered.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.MessageBoardTexts
import com.welrovio.laundryroom.store.AppStore

/**
 * canSafety defaults to false, so callers that leave it out never get the safety reveal option.
 */
@Composable
internal fun ReplyDialogs(store: AppStore, step: ReplyStep, isAdmin: Boolean, onStep: (ReplyStep?) -> Unit, canSafety: Boolean = false) {
    // The palette supplies the secondary color used for the quoted reply text and the Cancel
    // button.
    val c = Laundry.colors
    // Each branch except Report calls onStep(null) before launching its action. Report passes
    // onStep into ReplyReport, so that action decides when the dialog closes. Block checks uid
    // again and launches nothing when it is null. Safety limits the reason to 300 characters.
    when (step) {
        is ReplyStep.Menu -> {
            // The reply is read from the Menu step, and every option built below carries this same
            // reply into its next step.
            val r = step.reply
            // Options appear in the dialog in the order they are added here.
            val opts = mutableListOf<Pair<String, ReplyStep>>()
            // Your own reply offers only Delete, even when isAdmin or canSafety is true.
            if (r.mine) opts += "Delete my reply" to ReplyStep.Delete(r)
            else {
                // Every reply that is not yours can be reported, whatever the other flags are.
                opts += "Report the reply" to ReplyStep.Report(r)
                // Anonymous replies offer Mute instead of Block. A named reply offers Block only
                // when its uid is known, so a named reply with a null uid offers neither.
                if (r.anon) opts += "Hide anonymous posts from this person" to ReplyStep.Mute(r)
                else if (r.uid != null) opts += MessageBoardTexts.menuBlock(r.who) to ReplyStep.Block(r)
                // Admins get Remove on top of the other choices for replies that are not theirs.
                if (isAdmin) opts += "Remove the reply (admin)" to ReplyStep.Remove(r)
                // The reveal option needs both canSafety and an anonymous reply. A named reply
                // never shows it.
                if (canSafety && r.anon) opts += "Reveal the author (safety)" to ReplyStep.Safety(r)
            }
            // confirmButton is empty because the choices are rows in the body. Cancel and
            // dismissing the dialog both send null.
            AlertDialog(
                onDismissRequest = { onStep(null) },
                confirmButton = {},
                dismissButton = { TextButton(onClick = { onStep(null) }) { Text("Cancel", color = c.secondary) } },
                title = { Text(if (r.mine) "Your reply" else r.who) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The quoted reply text sits above the choices so the user can see what
                        // they are acting on.
                        Text(
                            MessageBoardTexts.quote(r.text),
                            color = c.secondary,
                            fontSize = 14.sp,
                            lineHeight = 19.sp,
                            modifier = Modifier.padding(bottom = 8.dp),
                        )
                        // Each row sends its paired step, which swaps this menu for that step's
                        // dialog.
                        opts.forEach { (label, next) ->
                            PersonChoice(label, onClick = { onStep(next) })
                        }
                    }
                },
            )
        }
        is ReplyStep.Delete -> ConfirmDialog(
            title = "Delete your reply?",
            message = "It disappears for everyone. This can't be undone.",
            confirmLabel = "Delete",
            destructive = true,
            onConfirm = {
                val r = step.reply
                onStep(null)
                store.launch { ReplyDelete(store, r)() }
            },
            onDismiss = { onStep(null) },
        )
        is ReplyStep.Remove -> ConfirmDialog(
            title = "Remove this reply?",
            message = MessageBoardTexts.removeReplyMessage(step.reply),
            confirmLabel = "Remove",
            destructive = true,
            onConfirm = {
                val r = step.reply
                onStep(null)
                store.launch { store.boardReplyRemove(r.id) }
            },
            onDismiss = { onStep(null) },
        )
        is ReplyStep.Mute -> ConfirmDialog(
            title = "Hide this person's anonymous posts?",
            message = "You won't see anonymous posts or replies from whoever wrote this. You still don't learn who it is, and they aren't told.",
            confirmLabel = "Hide",
            onConfirm = {
                val r = step.reply
                onStep(null)
                store.launch { ReplyMute(store, r)() }
            },
            onDismiss = { onStep(null) },
        )
        is ReplyStep.Report -> ReportDialog(
            title = "Report this reply?",
            message = MessageBoardTexts.reportReplyMessage(step.reply),
            onReport = { reason, detail ->
                val reply = step.reply
                store.launch { ReplyReport(store, reply, reason, detail, onStep)() }
            },
            onDismiss = { onStep(null) },
        )
        is ReplyStep.Safety -> InputDialog(
            title = "Reveal the author for safety?",
            message = "Only for threats or safety issues. Write why (at least a sentence). It's recorded in the activity log, and the author may be told.",
            label = "Why is this a safety issue?",
            initial = "",
            confirmLabel = "Reveal",
            destructive = true,
            maxLength = 300,
            onConfirm = { reason ->
                val r = step.reply
                onStep(null)
                store.launch { ReplyReveal(store, r, reason)() }
            },
            onDismiss = { onStep(null) },
        )
        is ReplyStep.Block -> ConfirmDialog(
            title = MessageBoardTexts.blockTitle(step.reply.who),
            message = "You won't see their name, notes or posts any more. They aren't told. You can undo it on the You page.",
            confirmLabel = "Block",
            destructive = true,
            onConfirm = {
                val uid = step.reply.uid
                onStep(null)
                if (uid != null) store.launch { BlockReplyUser(store, uid)() }
            },
            onDismiss = { onStep(null) },
        )
    }
}
