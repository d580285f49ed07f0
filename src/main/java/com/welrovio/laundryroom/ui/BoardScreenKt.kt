/*
 * Shows the dialog for one step of the actions a viewer can take on a message-board post. The Menu
 * step builds the list of actions this viewer may take, and tapping one calls onStep with the
 * matching step, which the caller passes back in as the next step. Each confirm handler except
 * Report calls close before launching store work, so the dialog is gone while the asynchronous
 * call runs. Report passes onStep to reportPost, so that call decides what happens next.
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
 * canReveal defaults to false, so the safety-reveal entry appears only when the caller passes true
 * and the post is anonymous.
 */
@Composable
internal fun PostDialogs(
    store: AppStore,
    step: PostStep,
    isAdmin: Boolean,
    onStep: (PostStep?) -> Unit,
    canReveal: Boolean = false
) {
    val colors = Laundry.colors
    // Every step carries its post, so each branch below reads id, uid, text and visibility from
    // the same object.
    val post = step.post
    // Passing null to onStep ends the whole flow rather than going back to the menu.
    val close = { onStep(null) }
    // Delete, Mute and Remove act on post.id. Block and AlsoBlock act on post.uid, and with a null
    // uid they only close. No menu entry here leads to AlsoBlock. The Safety reason is capped at
    // 300 characters.
    when (step) {
        is PostStep.Menu -> {
            // Entries are built in a fixed order: visibility first, then delete or report, then
            // hide or block, then the admin and safety entries.
            val entries = buildList<Pair<String, PostStep>> {
                if (post.mine || isAdmin) {
                    // Only the author or an admin gets this entry, and only if the post is not at
                    // "floor" or the store allows widening. A null store state counts as not
                    // allowed, so a "floor" post with no loaded state shows no visibility entry.
                    if (store.state?.canWiden == true || post.visibility != "floor") {
                        add("Who can see it" to PostStep.Visibility(post))
                    }
                }
                // The author gets only Delete here, with no report, block or admin entries, even
                // when they are also an admin.
                if (post.mine) {
                    add("Delete my post" to PostStep.Delete(post))
                } else {
                    add("Report the post" to PostStep.Report(post))
                    // Anonymous authors can only be hidden; named authors with a known uid can be blocked.
                    if (post.anon) {
                        add("Hide anonymous posts from this person" to PostStep.Mute(post))
                    } else if (post.uid != null) {
                        // The block entry needs a known uid, because the Block step has no other
                        // way to name whom to block.
                        add(MessageBoardTexts.menuBlock(post.who) to PostStep.Block(post))
                    }
                    if (isAdmin) add("Remove the post (admin)" to PostStep.Remove(post))
                    // Asking who wrote the post needs both admin rights and the post's own
                    // canAskWho flag.
                    if (isAdmin && post.canAskWho) add("Ask who wrote it (admin)" to PostStep.AskWho(post))
                    if (canReveal && post.anon) add("Reveal the author (safety)" to PostStep.Safety(post))
                }
            }
            // confirmButton is left empty because each entry in the list acts as its own button.
            AlertDialog(
                onDismissRequest = close,
                confirmButton = {},
                dismissButton = { TextButton(onClick = close) { DismissLabel(colors) } },
                title = { Text(if (post.mine) "Your post" else if (post.anon) "Anonymous post" else post.who) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The post text is quoted above the choices so the viewer can see which
                        // post they are acting on.
                        Text(MessageBoardTexts.quote(post.text), color = colors.secondary, fontSize = 14.sp, lineHeight = 19.sp, modifier = Modifier.padding(bottom = 8.dp))
                        // A tap calls onStep with the chosen step and does not close the dialog,
                        // so the menu is replaced by that step's dialog.
                        entries.forEach { (label, next) ->
                            PersonChoice(label) { onStep(next) }
                        }
                    }
                }
            )

        }
        is PostStep.Delete -> ConfirmDialog(
            title = "Delete your post?",
            message = "It disappears for everyone. This can't be undone.",
            confirmLabel = "Delete",
            destructive = true,
            onConfirm = { close(); store.launch { deletePost(store, post) } },
            onDismiss = close
        )


        is PostStep.Report -> ReportDialog(
            title = "Report this post?",
            message = MessageBoardTexts.reportMessage(post),
            onReport = { reason, detail -> store.launch { reportPost(store, post, reason, detail, onStep) } },
            onDismiss = close
        )

        is PostStep.AlsoBlock -> ConfirmDialog(
            title = "Also block ${post.who}?",
            message = "You won't see their name, notes or posts any more. They aren't told. You can undo it on the You page.",
            confirmLabel = "Block",
            dismissLabel = "No",
            onConfirm = {
                close()
                post.uid?.let { uid -> store.launch { store.boardBlock(uid) } }
            },
            onDismiss = close
        )

        is PostStep.Mute -> ConfirmDialog(
            title = "Hide this person's anonymous posts?",
            message = "You won't see anonymous posts from whoever wrote this one. You still don't learn who it is, and they aren't told.",
            confirmLabel = "Hide",
            onConfirm = { close(); store.launch { store.boardMute(post.id) } },
            onDismiss = close
        )

        is PostStep.Block -> ConfirmDialog(
            title = MessageBoardTexts.blockTitle(post.who),
            message = "You won't see their name, notes or posts any more. They aren't told. You can undo it on the You page.",
            confirmLabel = "Block",
            destructive = true,
            onConfirm = {
                close()
                post.uid?.let { uid -> store.launch { store.boardBlock(uid) } }
            },
            onDismiss = close
        )

        is PostStep.Remove -> ConfirmDialog(
            title = "Remove this post?",
            message = MessageBoardTexts.removeMessage(post),
            confirmLabel = "Remove",
            destructive = true,
            onConfirm = { close(); store.launch { store.boardRemove(post.id) } },
            onDismiss = close
        )

        is PostStep.Visibility -> VisibilityChooser(
            store,
            VisibilityTarget("post:${post.id}", post.visibility, post.text.take(40)),
            onDismiss = close
        )

        is PostStep.Safety -> InputDialog(
            title = "Reveal the author for safety?",
            message = "Only for threats or safety issues. Write why (at least a sentence). It's recorded in the activity log, and the author may be told.",
            placeholder = "Why is this a safety issue?",
            initial = "",
            confirmLabel = "Reveal",
            onConfirm = { why ->
                close()
                store.launch { safetyRevealPost(store, post, why) }
            },
            onDismiss = close,
            destructive = true,
            maxLength = 300
        )

        is PostStep.AskWho -> InputDialog(
            title = "Ask who wrote it?",
            message = "The author gets a notification and decides. You only see their name if they agree. Whatever they answer is recorded, and so is your question.",
            placeholder = "Why do you need to know? (they see this)",
            initial = "",
            confirmLabel = "Ask the author",
            onConfirm = { why ->
                close()
                store.launch { askWhoPost(store, post, why) }
            },
            onDismiss = close
        )
    }
}
