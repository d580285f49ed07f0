/*
 * Shows the feedback screens for customers and for the owner, all reading from and acting through
 * AppStore. On the customer side, FeedbackSection loads the user's own items once and lists a few
 * of them. Its button opens FeedbackSheet, which sends through submitFeedback and closes only when
 * the store reports success. On the owner side, AdminFeedbackPane loads every item and offers
 * reply and done/open actions per row, which go through adminFeedbackAct. FeedbackLine draws a row
 * on both sides, and its admin flag decides which details appear.
 */
package com.welrovio.laundryroom.ui

import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.FeedbackItem
import com.welrovio.laundryroom.data.FeedbackTexts
import com.welrovio.laundryroom.store.AppStore

@Composable
fun FeedbackSection(store: AppStore) {
    val c = Laundry.colors
    val state = store.state
    // The return comes before remember and LaunchedEffect. While the section is hidden, neither is
    // composed, so when it shows again the sheet starts closed and feedback is loaded again.
    if (store.isObserver || state == null || !state.feedbackOn) return
    var open by remember { mutableStateOf(false) }
    // A Unit key runs the load once each time the section enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { store.loadFeedback() }

    Section(
        "Feedback",
        "An idea, something that doesn't work, anything. It goes to the people who run the app.",
    ) {
        OutlinePillButton("💬 Send feedback", { open = true }, Modifier.fillMaxWidth())
        // The last few of their own.
        val mine = store.feedback?.mine.orEmpty()
        // take(5) keeps the first five in the store's order, so which items appear depends on how
        // the store sorts them.
        for (item in mine.take(5)) {
            // Keying by id keeps each row's composition with its item when the list shifts.
            key(item.id) {
                // The divider goes above every item, including the first, which separates the list
                // from the button.
                HorizontalDivider(color = c.steel.copy(alpha = 0.4f))
                FeedbackLine(item, admin = false)
            }
        }
    }

    // The sheet sits outside Section, and dismissing it just clears the flag that composes it.
    if (open) FeedbackSheet(store) { open = false }
}

/// One line in a feedback list, on the customer's side and the owner's.
@Composable
private fun FeedbackLine(item: FeedbackItem, admin: Boolean) {
    val colors = Laundry.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // On the owner's side the name takes all spare width, which pushes the tag to the
            // right edge.
            if (admin) {
                // Name first, only on the owner's side.
                Text(
                    item.name.orEmpty(),
                    color = colors.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
            }
            // Only the "bug" kind is drawn in amber; every other kind, including unknown ones, is
            // drawn in blue.
            Tag(
                FeedbackTexts.icon(item.kind) + " " + item.kindName,
                if (item.kind == "bug") colors.amber else colors.blue,
            )
            if (!admin) {
                Text(
                    listOfNotNull(item.at, item.statusLine).joinToString(" · "),
                    color = colors.secondary,
                    fontSize = 12.sp,
                )
            }
        }
        if (admin) {
            // Only the owner sees where the item came from, with absent fields skipped the same
            // way.
            Text(
                listOfNotNull(item.at, item.client, item.device, item.page).joinToString(" · "),
                color = colors.secondary,
                fontSize = 12.sp,
            )
        }
        RawText(
            item.text,
            color = colors.ink,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        // The reply line appears only when a reply exists, labelled with repliedBy or else
        // "Reply".
        item.reply?.let { reply ->
            Text(
                "${item.repliedBy ?: "Reply"}: $reply",
                color = colors.blue,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }
}

/**
 * ModalBottomSheet and its state use experimental Material3 API, and FlowRow uses experimental
 * layout API.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun FeedbackSheet(store: AppStore, onDismiss: () -> Unit) {
    val c = Laundry.colors
    val meta = store.feedback
    // Until the store has feedback metadata, kinds and the length cap fall back to
    // FeedbackTexts.KINDS and 1000. Each kind is a pair of an id (first) and a label (second).
    val kinds = meta?.kinds ?: FeedbackTexts.KINDS
    val max = meta?.max ?: 1000
    // The draft lives only as long as the sheet is composed, so closing the sheet discards it.
    var kind by remember { mutableStateOf("idea") }
    var text by remember { mutableStateOf("") }

    // The sheet opens fully expanded, without a half-height stop.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.pane,
    ) {
        // Scrolling lets the fields and buttons stay reachable on short screens, and
        // navigationBarsPadding keeps the buttons clear of the system bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp)
                .padding(bottom = 24.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Send feedback", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = c.ink)

            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                kinds.forEach { k ->
                    OptionChip(
                        text = "${FeedbackTexts.icon(k.first)} ${k.second}",
                        selected = kind == k.first,
                        onClick = { kind = k.first },
                    )
                }
            }

            OutlinedTextField(
                value = text,
                onValueChange = { if (it.length <= max) text = it },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                placeholder = { Text(FeedbackTexts.textLabel(kind)) },
                minLines = 4,
            )

            // Say what we send.
            Text(
                "Sent with: Android app ${store.versionName} on ${Build.MANUFACTURER} ${Build.MODEL}.",
                fontSize = 12.sp,
                color = c.secondary,
            )

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                PillButton(
                    "Send",
                    {
                        // Copying kind and text here means the coroutine sends what was on screen
                        // at the tap, even if the fields change while it runs.
                        val sentKind = kind
                        val sentText = text
                        store.launch { submitFeedback(store, sentKind, sentText, onDismiss) }
                    },
                    enabled = text.trim().length >= 3 && !store.isBusy,
                )
                OutlinePillButton("Cancel", onDismiss)
            }
        }
    }
}

/** Sends the feedback and closes the sheet once the server took it; a refusal keeps the draft. */
private suspend fun submitFeedback(store: AppStore, kind: String, text: String, onDismiss: () -> Unit) {
    // Only a true result closes the sheet; otherwise it stays open with the draft intact.
    if (store.sendFeedback(kind, text)) onDismiss()
}

// ---- The owner's side --------------------------------------------------

@Composable
fun AdminFeedbackPane(store: AppStore) {
    val c = Laundry.colors
    // The owner's list is fetched once each time the pane enters composition.
    LaunchedEffect(Unit) { store.loadAdminFeedback() }
    // The item being replied to, or null when no dialog is open.
    val replying = remember { mutableStateOf<FeedbackItem?>(null) }
    val fb = store.adminFeedback

    Section(
        "Feedback",
        fb?.let { FeedbackTexts.adminHint(it.open, it.list.size) } ?: "Loading…",
    ) {
        fb?.list?.forEachIndexed { i, item ->
            key(item.id) {
                // Unlike the customer list, dividers go only between items.
                if (i > 0) HorizontalDivider(color = c.steel.copy(alpha = 0.4f))
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    FeedbackLine(item, admin = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        Text(
                            if (item.reply != null) "Change reply" else "Reply",
                            color = c.blue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier
                                .clickable(role = Role.Button) { replying.value = item }
                                .padding(vertical = 4.dp),
                        )
                        Text(
                            if (item.done) "Mark as open" else "Mark as done",
                            color = c.blue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier
                                .clickable(role = Role.Button) {
                                    // Whether to send "open" or "done" is read from the item as it
                                    // was when this row was composed.
                                    store.launch { toggleFeedbackDone(store, item) }
                                }
                                .padding(vertical = 4.dp),
                        )
                    }
                }
            }
        }
    }

    replying.value?.let { item ->
        val text = remember(item.id) { mutableStateOf(item.reply ?: "") }
        // Saving clears replying before the request starts, so the dialog closes whatever the
        // result, and replyToFeedback trims the text before sending.
        AlertDialog(
            onDismissRequest = { replying.value = null },
            title = { Text("Reply to ${item.name ?: "them"}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("They get it as a notification.", color = c.secondary, fontSize = 14.sp)
                    OutlinedTextField(
                        value = text.value,
                        onValueChange = { if (it.length <= 500) text.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Your reply") },
                        minLines = 3,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        replying.value = null
                        store.launch { replyToFeedback(store, item, text.value) }
                    },
                    enabled = !store.isBusy,
                ) { Text("Save reply", color = c.blue) }
            },
            dismissButton = {
                TextButton(onClick = { replying.value = null }) { Text("Cancel", color = c.blue) }
            },
        )
    }
}

/** Marks an item done, or open again when it is done. */
private suspend fun toggleFeedbackDone(store: AppStore, item: FeedbackItem) =
    store.adminFeedbackAct(item.id, if (item.done) "open" else "done")

/** Saves the admin's reply to an item. */
private suspend fun replyToFeedback(store: AppStore, item: FeedbackItem, text: String) =
    store.adminFeedbackAct(item.id, "reply", text.trim())
