/*
 * Renders the Housing Office messaging screens for residents and for staff, built from two shared
 * pieces: Posts lists a thread's posts and WriteBox collects and sends text. ContactScreen and
 * HousingMessagesScreen each hold the fetched HmsgList, a loaded flag and a rev counter in
 * remembered state. Bumping rev, from pull-to-refresh or a child callback after a send, reruns the
 * LaunchedEffect that fetches the list again. "Loading…" shows until the first fetch ends, and a
 * null list after that is shown as the feature being unavailable.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.HmsgList
import com.welrovio.laundryroom.data.HmsgThread
import com.welrovio.laundryroom.data.tr
import com.welrovio.laundryroom.store.AppStore

// ── Message thread ──
@Composable
internal fun Posts(thread: HmsgThread, residentView: Boolean) {
    val c = Laundry.colors
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each post is wrapped in a key built from its id, so Compose ties per-post state to the
        // post rather than to its position when the list changes.
        thread.posts.forEach { p ->
            key("p" + p.id) {
                Column {
                    RawText(p.text, fontSize = 15.sp, color = c.ink)
                    // The branch order matters here: a housing post is always labelled "Housing
                    // Office" whatever residentView is. Otherwise the label is the thread's
                    // resident name, or "Resident" if that is null, when residentView is true, and
                    // "You" when it is false.
                    val who = when {
                        p.fromHousing -> "Housing Office"
                        residentView -> thread.resident ?: "Resident"
                        else -> "You"
                    }
                    Text("$who · ${tr(p.at)}", color = c.secondary, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Input is clipped as it is typed, the subject to 80 characters and the body to 1000. When multi
 * is false the subject field is never shown, so onSend always receives "" as its second argument.
 */
@Composable
internal fun WriteBox(label: String, button: String, multi: Boolean = false, onSend: suspend (String, String) -> Boolean, store: AppStore) {
    var text by remember { mutableStateOf("") }
    var subject by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (multi) {
            OutlinedTextField(value = subject, onValueChange = { subject = it.take(80) }, label = { Text("Subject") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        OutlinedTextField(value = text, onValueChange = { text = it.take(1000) }, label = { Text(label) }, minLines = 3, modifier = Modifier.fillMaxWidth())
        // The button is disabled while a send is in flight or the body is blank. The subject may
        // be empty even when multi is true.
        PillButton(button, onClick = {
            sending = true
            store.launch {
                val ok = onSend(text, subject)
                sending = false
                // The fields are cleared only when onSend returns true, so a failed send keeps the
                // draft for another try.
                if (ok) { text = ""; subject = "" }
            }
        }, enabled = !sending && text.isNotBlank())
    }
}

@Composable
fun ContactScreen(store: AppStore, onBack: () -> Unit, backLabel: String) {
    val c = Laundry.colors
    var data by remember { mutableStateOf<HmsgList?>(null) }
    var loaded by remember { mutableStateOf(false) }
    var rev by remember { mutableStateOf(0) }

    // Reloads the resident's threads whenever `rev` changes, then refreshes the store.
    LaunchedEffect(rev) {
        // If either fetchJson or HmsgList.from yields null, data stays null, and the when below
        // then reports messaging as switched off.
        data = store.fetchJson("/api/housing/contact")?.let(HmsgList::from)
        loaded = true
        // store.refresh() runs after every reload, including the first one when the screen opens.
        store.refresh()
    }

    FloorPageColumn(store, onRefresh = { rev++ }) {
        BackRow(backLabel, onBack)
        ScreenTitle("Message the Housing Office")
        val d = data
        when {
            !loaded -> Text("Loading…", color = c.secondary, fontSize = 15.sp)
            d == null -> Text("Messages to the Housing Office aren't switched on.", color = c.secondary, fontSize = 15.sp)
            else -> {
                GlassCard(modifier = Modifier.fillMaxWidth(), radius = 20.dp, padding = 14.dp) {
                    // After a successful send, incrementing rev refetches the thread list so the
                    // new thread appears.
                    NewThreadForm(c, store, onSent = { rev++ })
                }
                d.threads.forEach { t ->
                    key("t" + t.id) {
                        GlassCard(modifier = Modifier.fillMaxWidth(), radius = 20.dp, padding = 14.dp) {
                            ThreadPreviewContent(t, store, c) { rev++ }
                        }
                    }
                }
                Text("Housing staff read these during office hours. For anything urgent, call the Housing Office.", color = c.secondary, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

@Composable
fun HousingMessagesScreen(store: AppStore, onBack: () -> Unit) {
    val c = Laundry.colors
    // closed picks the Open or Closed tab. It is also a LaunchedEffect key, so switching tabs
    // triggers a fresh fetch.
    var closed by remember { mutableStateOf(false) }
    var data by remember { mutableStateOf<HmsgList?>(null) }
    var loaded by remember { mutableStateOf(false) }
    var rev by remember { mutableStateOf(0) }

    // Re-fetches on refresh (`rev`) and when the Open/Closed toggle changes;
    // closed threads are asked for with ?show=closed.
    LaunchedEffect(rev, closed) {
        // A null query asks for open threads. For example, with closed true the request becomes
        // /api/housing/messages with show=closed.
        val q = if (closed) "show=closed" else null
        data = store.fetchJson("/api/housing/messages", q)?.let(HmsgList::from)
        loaded = true
    }

    FloorPageColumn(store, onRefresh = { rev++ }) {
        BackRow("Housing", onBack)
        ScreenTitle("Messages")
        val d = data
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // For example, waiting = 3 gives "Open (3 waiting)". A null list or a waiting count of
            // 0 gives plain "Open".
            val openLabel = "Open" + (if ((d?.waiting ?: 0) > 0) " (${d?.waiting} waiting)" else "")
            // The active tab is a filled PillButton with a no-op click. The inactive tab is an
            // outline button whose click flips closed.
            if (!closed) PillButton(openLabel) {} else OutlinePillButton(openLabel) { closed = false }
            if (closed) PillButton("Closed") {} else OutlinePillButton("Closed") { closed = true }
        }
        when {
            !loaded -> Text("Loading…", color = c.secondary, fontSize = 15.sp)
            d == null -> Text("You can't answer messages.", color = c.secondary, fontSize = 15.sp)
            else -> {
                // Because on is compared to false explicitly, a null on shows no notice; only an
                // explicit false does.
                if (d.on == false) Text("Residents can't write right now (switched off in Admin). Old messages stay here.", color = c.secondary, fontSize = 13.sp)
                if (d.threads.isEmpty()) Text(if (closed) "Nothing closed." else "No messages.", color = c.secondary, fontSize = 15.sp)
                d.threads.forEach { t ->
                    key("t" + t.id) {
                        GlassCard(modifier = Modifier.fillMaxWidth(), radius = 20.dp, padding = 14.dp) {
                            MessageThreadContent(t, c, store, closed) { rev++ }
                        }
                    }
                }
            }
        }
    }
}
