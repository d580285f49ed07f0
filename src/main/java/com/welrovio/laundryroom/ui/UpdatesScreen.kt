/*
 * Shows the app-updates feature in two pieces: a summary row on You that opens the page, and the
 * page itself, which asks the store to load the feed, then lists each update and offers posting
 * and removal to those allowed. The row reads only the peek in store.state, while the page reads
 * the full feed in store.updates. Draft fields live in saveable MutableState holders that go to
 * UpdatesColumnContent and to post, so the form and the submit path share one draft. Posting with
 * a push and removing an update each go through a confirmation dialog driven by local state.
 */
package com.welrovio.laundryroom.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.AppUpdate
import com.welrovio.laundryroom.data.CleaningNotify
import com.welrovio.laundryroom.store.AppStore

/**
 * The "What's new" row on You; tapping it opens the updates page. Renders nothing until the state
 * carries an updates peek, or when there is no update yet and you can't post one.
 */
@Composable
fun UpdatesEntry(store: AppStore) {
    val p = Laundry.colors
    // When the state is null or carries no updates peek, the function returns and emits nothing.
    val peek = store.state?.updates ?: return
    // The row hides only when both hold: there is no latest title and the user cannot post. A
    // poster with an empty feed still sees the row, with the invitation text below.
    if (peek.latestTitle == null && !peek.canPost) return

    GlassCard(
        Modifier.fillMaxWidth().clickable(role = Role.Button) { store.openUpdates() },
        null,
        22.dp,
        16.dp,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("✨", fontSize = 24.sp)
            Column(Modifier.weight(1f)) {
                Text("What's new", color = p.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                val latest = peek.latestTitle
                // With latestKind null and latestTitle "Dark mode", this shows "News: Dark mode".
                // With no title it shows the invitation, which by the check above only a poster
                // can reach.
                Text(
                    if (latest != null) "${peek.latestKind ?: "News"}: $latest"
                    else "Nothing yet. Write the first one.",
                    color = p.secondary,
                    fontSize = 13.sp,
                    maxLines = 2,
                )
            }
            // The badge appears only for a positive unread count. The minimum height and width
            // keep it a circle for one digit, while the horizontal padding widens it to a pill for
            // "9+".
            if (peek.unread > 0) {
                Box(
                    Modifier.heightIn(min = 22.dp).widthIn(min = 22.dp).clip(CircleShape)
                        .background(p.red).padding(horizontal = 6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Counts above nine are capped, so 12 shows "9+" and 3 shows "3".
                    Text(if (peek.unread > 9) "9+" else peek.unread.toString(),
                        color = p.onAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
            Text("›", color = p.secondary, fontSize = 22.sp, textAlign = TextAlign.End)
        }
    }
}

/** The updates page: the feed, plus a form for those who can post. */
@Composable
fun UpdatesScreen(store: AppStore) {
    val p = Laundry.colors
    // System back does the same as the BackRow arrow below: it clears youPage and leaves the page.
    BackHandler { store.youPage = null }
    // Load on open.
    LaunchedEffect(Unit) { store.loadUpdates() }
    // A non-null value is the update waiting for removal confirmation and opens the dialog at the
    // end. It uses plain remember, so unlike the draft it does not survive a configuration change.
    var toRemove by remember { mutableStateOf<AppUpdate?>(null) }
    // Set when a post that sends a push waits for confirmation.
    val confirmPost = remember { mutableStateOf(false) }
    // Form inputs sit in rememberSaveable so a config change doesn't lose a half-written draft.
    val kind = rememberSaveable { mutableStateOf("feature") }
    // Title, body, version and link start empty, and post sends them to the store exactly as
    // typed. Only the push dialog trims the title, and only for display.
    val title = rememberSaveable { mutableStateOf("") }
    val body = rememberSaveable { mutableStateOf("") }
    val version = rememberSaveable { mutableStateOf("") }
    val link = rememberSaveable { mutableStateOf("") }
    // Push is on by default.
    val notify = rememberSaveable { mutableStateOf(true) }
    // The handler is read here during composition because the click lambdas below are not
    // composable and cannot read a CompositionLocal themselves.
    val uri = LocalUriHandler.current

    Column(Modifier.fillMaxSize()) {
        BackRow("You", onBack = { store.youPage = null })
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
                ScreenTitle("What's new")

                val feed = store.updates
                // A null feed means no load has finished yet, so only the loading text shows.
                if (feed == null) {
                    Text("Loading…", color = p.secondary, fontSize = 15.sp)
                } else {
                    // The form is shown only to posters and gets the same state holders that the
                    // confirm dialog later hands to post.
                    if (feed.canPost) {
                        GlassCard(Modifier.fillMaxWidth(), null, 20.dp, 16.dp) {
                            UpdatesColumnContent(feed, p, title, version, body, link, notify, store, kind, confirmPost)
                        }
                    }

                    if (feed.updates.isEmpty()) {
                        Text("No updates yet.", color = p.secondary, fontSize = 15.sp)
                    }
                    // Keying each card by update.id ties its composition to that update, so
                    // removing or inserting an entry does not shift state between cards.
                    feed.updates.forEach { update ->
                        key(update.id) {
                            // Unread updates get a faint blue background, and read ones use the
                            // card's default background.
                            GlassCard(
                                Modifier.fillMaxWidth(),
                                if (update.unread) p.blue.copy(alpha = 0.10f) else null,
                                20.dp,
                                16.dp,
                            ) {
                                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        Text(update.kindLabel, color = p.blue,
                                            fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                        // When there is no version, an empty Text is still
                                        // emitted, so the row keeps the same number of children.
                                        Text(if (update.version != null) " · ${update.version}" else "",
                                            color = p.secondary, fontSize = 13.sp)
                                        Text(if (update.unread) "  · New" else "",
                                            color = p.blue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                    }
                                    Text(update.title, color = p.ink, fontSize = 15.sp,
                                        fontWeight = FontWeight.Bold)
                                    // The body is rendered as Markdown.
                                    update.body?.let { MarkdownText(it) }
                                    // The link is shown as plain text and tapping it hands the
                                    // string to the platform URI handler.
                                    if (update.link != null) {
                                        Text(update.link, color = p.blue, fontSize = 14.sp,
                                            fontWeight = FontWeight.SemiBold,
                                            modifier = Modifier.clickable { uri.openUri(update.link) })
                                    }
                                    RawText(update.at, color = p.secondary, fontSize = 13.sp)
                                    // Tapping Remove only records the update in toRemove. Nothing
                                    // is deleted until the dialog confirms.
                                    if (feed.canPost) Row {
                                        Box(Modifier.weight(1f).clip(CircleShape)
                                            .clickable { toRemove = update }
                                            .padding(vertical = 10.dp),
                                            contentAlignment = Alignment.Center) {
                                            Text("Remove", color = p.red, fontSize = 14.sp,
                                                fontWeight = FontWeight.SemiBold)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
        }
    }

    // Both dialogs sit outside the scrolling column, so they overlay the page rather than scroll
    // with it.
    val confirming = confirmPost.value
    if (confirming) {
        // Send closes the dialog before posting. Cancel or an outside dismiss only closes it and
        // leaves the draft untouched for further editing.
        AlertDialog(
            onDismissRequest = { confirmPost.value = false },
            title = {
                Text(
                    "Send a push for this?",
                    color = Laundry.colors.ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                Text("\u201c${title.value.trim()}\u201d goes to everyone who has App updates on.")
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmPost.value = false
                    post(store, kind, title, body, version, link, notify)
                }) { Text("Send", color = Laundry.colors.red, fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { confirmPost.value = false }) { Text("Cancel", color = Laundry.colors.blue) }
            },
        )
    }

    // The captured update is removed even though toRemove is cleared first. Clearing it first
    // closes the dialog at once while the removal runs in the store's coroutine.
    toRemove?.let { gone ->
        AlertDialog(
            onDismissRequest = { toRemove = null },
            title = {
                Text("Remove this update?", color = Laundry.colors.ink, fontSize = 18.sp,
                    fontWeight = FontWeight.Bold)
            },
            text = { Text("This can't be undone.", color = Laundry.colors.ink) },
            confirmButton = {
                TextButton(onClick = {
                    toRemove = null
                    store.launch { removeUpdate(store, gone) }
                }) { Text("Remove", color = Laundry.colors.red, fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { toRemove = null }) { Text("Cancel", color = Laundry.colors.blue) }
            },
        )
    }
}

/** Posts the drafted update; on success the form is cleared and push is switched back on. */
internal fun post(
    store: AppStore,
    kind: MutableState<String>,
    title: MutableState<String>,
    body: MutableState<String>,
    version: MutableState<String>,
    link: MutableState<String>,
    notify: MutableState<Boolean>,
) = store.launch {
    // postUpdate returns a Boolean. Only true clears the form, so after a failure the draft stays
    // for a retry.
    if (
        store.postUpdate(
            kind = kind.value,
            title = title.value,
            body = body.value,
            version = version.value,
            link = link.value,
            notify = notify.value,
        )
    ) {
        // Kind is not reset, so the next draft keeps the last chosen kind, while push goes back to
        // its default of on.
        title.value = ""; body.value = ""; version.value = ""; link.value = ""
        notify.value = true
    }
}
