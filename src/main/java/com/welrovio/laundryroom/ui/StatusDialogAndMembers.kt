/*
 * Compose UI for setting your own status and browsing the building's member directory.
 * StatusDialog keeps the user's choices in remembered local state, seeded from the saved status,
 * and builds a PersonStatus to send through store.perform only when Save is pressed. MembersScreen
 * loads profiles into the store on entry and on refresh, splits them into residents and tenants
 * filtered by the search text, and opens a PersonSheet for the tapped entry. MemberGrid is the
 * tile layout MembersScreen uses for tenants.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.MemberCard
import com.welrovio.laundryroom.data.PersonStatus
import com.welrovio.laundryroom.data.ProfileTexts
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.AppTab
import com.welrovio.laundryroom.store.FloorPage
import java.time.LocalDate
import java.time.ZoneId

/** "What I'm up to" — preset or custom status, optionally for a date range. */
@Composable
fun StatusDialog(store: AppStore, onDismiss: () -> Unit) {
    val colors = Laundry.colors
    // Runs once when the dialog enters composition, fetching the config and writing its statuses
    // into the store.
    LaunchedEffect(Unit) { val a = store.api.config().await(); store.mutate { statuses = a.statuses } }
    val profile = store.profile
    val statuses = profile?.schema?.statuses.orEmpty()
    // Prefers the status on the loaded profile and falls back to the one in the profiles state;
    // null means nothing is saved yet.
    val mine = profile?.status ?: store.state?.profiles?.myStatus
    // remember has no keys, so these starting values are read once; later changes to the saved
    // status do not reset what the user is editing.
    var kind by remember { mutableStateOf(mine?.kind ?: "home") }
    // The custom fields are prefilled only when the saved status is custom; otherwise they start
    // as an empty label and the speech-bubble emoji.
    var customLabel by remember { mutableStateOf(if (mine?.kind == "custom") mine.label else "") }
    var customEmoji by remember { mutableStateOf(if (mine?.kind == "custom") mine.emoji else "💬") }
    // Today is taken in the state's time zone, with a fixed fallback zone, and LocalDate.toString
    // gives the ISO year-month-day text that `from` and `to` hold.
    val today = LocalDate.now(ZoneId.of(store.state?.timeZone ?: "Europe/Stockholm"))
    var from by remember { mutableStateOf(mine?.from ?: today.toString()) }
    var to by remember { mutableStateOf(mine?.to.orEmpty()) }
    // The mode always starts at "today", even when the saved status has its own range, so the date
    // fields stay hidden until the user picks "Pick a date".
    var custom by remember { mutableStateOf("today") }
    // This is recomputed on every composition and is null when `kind` matches no listed status,
    // for example the default "home" before the statuses have loaded.
    val chosen = statuses.firstOrNull { it.key == kind }

    // When there is no non-custom preset, including when `chosen` is null, the emoji and label
    // come from the DETAILS fields.
    fun save() {
        val preset = chosen?.takeIf { !it.isCustom }
        // With "Today" the status spans today only, with `from` and `to` both set to today; the
        // typed `from` and `to` only count under "Pick a date".
        val status = PersonStatus(
            kind = kind,
            emoji = preset?.emoji ?: customEmoji.trim().ifBlank { "💬" },
            label = preset?.label ?: customLabel.trim(),
            from = if (custom == "date") from else today.toString(),
            to = if (custom == "date") to else today.toString(),
        )
        // The success message, onDismiss and the setStatus call are handed to perform; the dialog
        // does nothing more itself.
        store.perform("Updated your status", onDismiss) { actions, _ -> actions.setStatus(status) }
    }
    // Save is enabled when a non-custom preset is selected or the custom label is non-blank after
    // trimming.
    AlertDialog(onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = { save() }, enabled = chosen?.takeIf { !it.isCustom } != null || customLabel.trim().isNotBlank(), shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.scheme.primary, contentColor = colors.scheme.onPrimary)) { Text("Save", fontWeight = FontWeight.Bold) }
        },
        dismissButton = { OutlinedButton(onClick = onDismiss, shape = RoundedCornerShape(999.dp)) { Text("Cancel") } },
        title = { Text("What are you up to?", fontWeight = FontWeight.ExtraBold) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Q("WHAT")
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    statuses.forEach { s ->
                        val on = s.key == kind
                        Row(Modifier.clip(RoundedCornerShape(999.dp)).background(if (on) colors.scheme.primaryContainer else colors.thread)
                            .clickable { kind = s.key; if (!s.isCustom) { customEmoji = runCatching { s.emoji }.getOrDefault("💬"); customLabel = runCatching { s.label }.getOrElse { s.key } } }
                            .border(1.dp, if (on) colors.scheme.primary else colors.border, RoundedCornerShape(999.dp)).padding(horizontal = 11.dp, vertical = 7.dp),
                            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                            Text(s.emoji, fontSize = 12.sp); Text(s.label, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, color = if (on) colors.scheme.primary else colors.text)
                        }
                    }
                }
                Spacer(Modifier.height(10.dp)); Q("DETAILS")
                // These fields can be edited under any kind, but save() uses a preset's own emoji
                // and label, so edits made while a preset is selected are not saved.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FormField("Emoji", customEmoji, { customEmoji = it }, "💬", Modifier.weight(0.4f))
                    FormField("Label", customLabel, { customLabel = it }, "What are you up to?", Modifier.weight(1f))
                }
                Spacer(Modifier.height(10.dp)); Q("UNTIL WHEN")
                Chips(listOf("today" to "Today", "date" to "Pick a date"), custom) { custom = it }
                // `from` and `to` stay in state while hidden, and the text typed here goes into
                // the status unchanged.
                if (custom == "date") {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { FormField("From", from, { from = it }, "2026-06-01", Modifier.weight(1f)); FormField("To", to.orEmpty(), { to = it }, "2026-06-08", Modifier.weight(1f)) }
                }
            }
        })
}

/** Directory — searchable, grouped, admins see the pending request queue. */
@Composable
fun MembersScreen(store: AppStore, onBack: () -> Unit, backLabel: String) {
    val colors = Laundry.colors
    // Fetches the profiles once on entering the screen; the refresh lambda below does the same
    // fetch and also reloads the request queue.
    LaunchedEffect(Unit) { val r = store.api.profiles().await(); store.mutate { profiles = r } }
    var query by remember { mutableStateOf("") }
    var gridView by remember { mutableStateOf(true) }
    var selected by remember { mutableStateOf<MemberCard?>(null) }
    Refreshable(store, refresh = { val r = store.api.profiles().await(); store.mutate { profiles = r }; store.loadRequests() }) {
        val members = store.profiles?.members.orEmpty()
        val isAdmin = store.account?.role == Role.ADMIN
        // Both groups are filtered with the same query, so one search narrows residents and
        // tenants together.
        val residents = ProfileTexts.search(members.filter { it.isResident }, query)
        val tenants = ProfileTexts.search(members.filter { !it.isResident }, query)
        Scroll {
            Back(backLabel, onBack)
            SearchField(query, { query = it }, "Search households, 3B8, Brightside…")
            Spacer(Modifier.height(8.dp))
            // The no-match message appears only for a non-blank query that leaves both groups
            // empty; with a blank query, empty groups are rendered as they are.
            if (query.isNotBlank() && residents.isEmpty() && tenants.isEmpty()) Empty("🔎", "Nobody matches “${query.trim()}”", "The building's directory is small — check the spelling or try their flat number.") else {
                Group("RESIDENTS", residents) { m ->
                    PersonRow(store, m.name, m.spot, m.theme.tone, avatarId = m.avatarId, byLabel = m.caption(), desc = m.desc, status = m.presence(), first = m.isFirst, last = m.isLast) { selected = m }
                }
                Spacer(Modifier.height(4.dp))
                // Tenants: tiles (default) or a list.
                Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The count is taken after the search filter, so it shows matching tenants
                    // rather than all tenants.
                    Text("TENANTS  ${tenants.size}", color = colors.faint, fontSize = 9.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp, modifier = Modifier.weight(1f))
                    Seg(listOf(true to "▦", false to "≡"), gridView) { gridView = it }
                }
                if (gridView) MemberGrid(store, tenants) { m -> selected = m }
                else Group("LIST", tenants) { m ->
                    PersonRow(store, m.name, m.spot, m.theme.tone, avatarId = m.avatarId, byLabel = m.caption(), desc = m.desc, status = m.presence(), first = m.isFirst, last = m.isLast) { selected = m }
                }
                // The request queue is shown only when the account's role is ADMIN.
                if (isAdmin) {
                    Spacer(Modifier.height(10.dp)); RequestQueue(store)
                }
            }
            Spacer(Modifier.height(32.dp))
        }
    }
    // The sheet sits outside the scrolling content, and dismissing it clears `selected`, which
    // removes it.
    selected?.let { m ->
        PersonSheet(store, m) { selected = null }
    }
}

/** Collapse mode — household tiles with status dots. */
@Composable
private fun MemberGrid(store: AppStore, list: List<MemberCard>, onSelect: (MemberCard) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val colors = Laundry.colors
        // As many columns of at least 120dp as fit, between 3 and 5.
        val columns = minOf(5, maxOf(3, (maxWidth / 120.dp).toInt()))
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // For example, 400dp gives 400/120 = 3.33, so 3 columns, and 7 tenants are chunked
            // into rows of 3, 3 and 1; 300dp gives 2, which is raised to 3, and 700dp gives 5.83,
            // so 5.
            list.chunked(columns).forEach { column ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    column.forEach { m ->
                        Column(Modifier.weight(1f).clickable { onSelect(m) }.padding(vertical = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Each tile shows a 64dp avatar with the member's presence dot, drawn
                            // against the screen background.
                            Avatar(m.name, m.theme.tone, fallbackRaw = m.avatar, presence = m.presence(),
                                presenceSize = 15.dp, backdropColor = colors.bg, size = 64.dp, avatarId = m.avatarId)
                            // Falls back to the name up to its first space; substringBefore
                            // returns the whole name when it has no space.
                            Text(m.nickname.ifBlank { m.name.substringBefore(" ") }, color = colors.text,
                                fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            // A blank spot shows a dash so every tile keeps two text lines.
                            Text(m.spot.ifBlank { "—" }, color = colors.dim, fontSize = 10.5.sp, maxLines = 1)
                        }
                    }
                    // Keep ragged rows aligned to the full column count.
                    repeat(columns - column.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
