/*
 * Renders the admin screens for announcements in Compose: a section that lists announcements in
 * three groups with a menu on each row, a bottom-sheet editor for posting, editing and scheduling,
 * and an older single-text form. Data comes in from AdminAnnouncements and AdminOverview. Every
 * change goes out as a map body through store.adminAct to "/api/admin/announcements" inside
 * store.launch, and the "action" key names the operation. The section tracks which group is shown,
 * which announcement is open in the editor and which one awaits removal. The editor keeps its own
 * field state and chains a day picker into a time picker for scheduling. Day strings are formatted
 * in UTC so they line up with the UTC-midnight millis that the Material3 date picker reports.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.R
import com.welrovio.laundryroom.data.AdminAnnouncements
import com.welrovio.laundryroom.data.AdminOverview
import com.welrovio.laundryroom.data.Announcement
import com.welrovio.laundryroom.data.Markdown
import com.welrovio.laundryroom.store.AppStore

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Job

/** A custom free-text tag choice — the last Tag option. */
private const val CUSTOM_TAG = "\u0000custom"

/** "How long" options: (expires value, label). "date" = pick an exact end day. */
internal val UNTIL_CHOICES = listOf(
    "" to "No end",
    "1" to "End of today",
    "3" to "3 days",
    "7" to "1 week",
    "14" to "2 weeks",
    "date" to "Pick a day…",
)

/**
 * The Admin → Announcements section: the group picker, the list body, the editor sheet and the
 * "Remove?" confirmation.
 */
@Composable
fun AdminAnnouncementsSection(store: AppStore, overview: AdminOverview, list: AdminAnnouncements) {
    val colors = Laundry.colors
    // rememberSaveable keeps the chosen group across configuration changes. The open editor and
    // the pending removal use plain remember, so they are not restored.
    var group by rememberSaveable { mutableStateOf(AnnGroup.Active) }
    var editMode by remember { mutableStateOf<EditorMode?>(null) }
    var removing by remember { mutableStateOf<Announcement?>(null) }
    // The rows below and their move arrows are computed from this one list, so indexes refer to
    // positions within the selected group only.
    val shown: List<Announcement> = when (group) {
        AnnGroup.Active -> list.active
        AnnGroup.Scheduled -> list.scheduled
        AnnGroup.Expired -> list.expired
    }

    // Every row action uses the same endpoint and differs only in the body's "action". The
    // returned Job is not awaited here; the outcome is left to the store.
    fun act(body: Map<String, Any>): Job = store.launch { store.adminAct("/api/admin/announcements", body) }

    // The help text embeds list.max, so the limit shown comes from the server's data rather than
    // being fixed in the UI.
    Section(
        "Announcements",
        "Everyone sees them at the top of the app and the web page, pinned ones first. You can use **bold**, *italic*, lines starting with “- ” for a list, and [links](https://…). Up to ${list.max} at a time.",
    ) {
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each group label also works as a tab. The selected one is bold blue, and the counts
            // come from all three lists, not just the one shown.
            AnnGroup.entries.forEach { g ->
                val count = when (g) {
                    AnnGroup.Active -> list.active.size
                    AnnGroup.Scheduled -> list.scheduled.size
                    AnnGroup.Expired -> list.expired.size
                }
                Text(
                    "${g.name} ($count)",
                    color = if (g == group) colors.blue else colors.secondary,
                    fontSize = 13.sp,
                    fontWeight = if (g == group) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.clickable { group = g },
                )
            }
        }
        // Expired is read-only history.
        if (shown.isEmpty()) {
            // The empty message is worded per group. Scheduled gives "Nothing scheduled yet.",
            // while Expired gets a neutral message because nothing new ever lands there from this
            // screen.
            Text(
                if (group == AnnGroup.Expired) "Nothing here." else "Nothing ${group.name.lowercase()} yet.",
                color = colors.secondary,
                fontSize = 13.sp,
            )
        } else {
            // Reordering is offered only in Active. In a list of three, index 0 gets only "down",
            // index 2 only "up" and index 1 both. Editing an expired row opens Again mode, which
            // posts a new announcement instead of changing the old one.
            shown.forEachIndexed { i, a ->
                AdminAnnouncementRow(
                    store = store,
                    a = a,
                    group = group,
                    canUp = group == AnnGroup.Active && i > 0,
                    canDown = group == AnnGroup.Active && i < shown.size - 1,
                    onEdit = { editMode = if (group == AnnGroup.Expired) EditorMode.Again(a) else EditorMode.Edit(a) },
                    onPin = { act(mapOf("action" to "pin", "id" to a.id)) },
                    onMove = { dir -> act(mapOf("action" to "reorder", "id" to a.id, "dir" to dir)) },
                    onRemove = { removing = a },
                )
            }
        }
        TextButton(onClick = { editMode = EditorMode.New }) { Text("New announcement") }
    }

    // The editor stays composed for as long as editMode is non-null. Its onDismiss clears the
    // mode, and a successful save does the same through that callback.
    editMode?.let { mode ->
        AnnouncementEditor(store, overview, mode, onDismiss = { editMode = null })
    }

    // The dialog text depends on the group. Clearing removing before sending the request closes
    // the dialog at once, without waiting for the server.
    removing?.let { a ->
        ConfirmDialog(
            "Remove this announcement?",
            if (group == AnnGroup.Expired) "It's gone from the Expired list too." else "It disappears for everyone right away.",
            "Remove",
            onConfirm = {
                removing = null
                act(mapOf("action" to "remove", "id" to a.id))
            },
            onDismiss = { removing = null },
            destructive = true,
        )
    }
}

/** One announcement row: megaphone, tag + pin, text (3 lines), meta line, and the gear menu. */
@Composable
private fun AdminAnnouncementRow(
    store: AppStore,
    a: Announcement,
    group: AnnGroup,
    canUp: Boolean,
    canDown: Boolean,
    onEdit: () -> Unit,
    onPin: () -> Unit,
    onMove: (String) -> Unit,
    onRemove: () -> Unit,
) {
    val c = Laundry.colors
    // Whether the gear menu is open is local to each row, so opening one row's menu does not
    // affect the others.
    var menu by remember { mutableStateOf(false) }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // The announcement's art, with the orange megaphone as its fallback.
        ArtIcon(a.icon ?: "announcement", 24.dp) {
            Icon(painterResource(R.drawable.ic_megaphone), null, Modifier.size(20.dp), tint = c.orange)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // The header row is skipped when there is neither a tag nor a pin, so rows without
            // them keep a tight layout.
            if (a.tag != null || a.pinned) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    a.tag?.let { Text(it, color = c.blue, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    if (a.pinned) Text("📌", fontSize = 12.sp)
                }
            }
            // Markdown-free plain text, trimmed to 3 lines.
            Text(Markdown.plain(a.text), color = c.ink, fontSize = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            // The meta line changes with the group; see meta below.
            Text(meta(a, group), color = c.secondary, fontSize = 12.sp)
        }
        Box(contentAlignment = Alignment.TopStart) {
            // The gear is disabled while the store is busy, so only one admin request can be
            // started from a row at a time.
            IconButton(onClick = { menu = true }, enabled = !store.isBusy) {
                Icon(
                    painterResource(android.R.drawable.ic_menu_more), "More",
                    Modifier.size(20.dp),
                    tint = Laundry.colors.secondary,
                )
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Expired rows offer only "Start Again" and Remove. Active and Scheduled rows
                // offer Edit and Pin, plus Move Up/Down when the index checks allow them.
                if (group == AnnGroup.Expired) {
                    // Start again from an expired one's wording.
                    DropdownMenuItem(text = { Text("Start Again") }, onClick = { menu = false; onEdit() })
                } else {
                    DropdownMenuItem(text = { Text("Edit") }, onClick = { menu = false; onEdit() })
                    DropdownMenuItem(text = { Text(if (a.pinned) "Unpin" else "Pin") }, onClick = { menu = false; onPin() })
                    // Only the arrow that has somewhere to go is offered.
                    if (canUp) {
                        DropdownMenuItem(text = { Text("Move Up") }, onClick = { menu = false; onMove("up") })
                    }
                    if (canDown) {
                        DropdownMenuItem(text = { Text("Move Down") }, onClick = { menu = false; onMove("down") })
                    }
                }
                // Remove is offered in every group, including Expired.
                DropdownMenuItem(text = { Text("Remove", color = c.orange) }, onClick = { menu = false; onRemove() })
            }
        }
    }
}

/**
 * Builds the row's meta line from the parts that apply to the group. For a scheduled row with
 * starts "Fri 9:00", notify on and not yet notified, and until "Sun", the result is "Starts Fri
 * 9:00 · notifies then · until Sun". Expired rows show "Ended …" and skip the until/no-end part.
 */
private fun meta(a: Announcement, group: AnnGroup): String {
    val parts = ArrayList<String>()
    when (group) {
        AnnGroup.Active -> a.posted?.let { parts.add(it) }
        AnnGroup.Scheduled -> {
            a.starts?.let { parts.add("Starts $it") }
            if (a.notify && !a.notified) parts.add("notifies then")
        }
        AnnGroup.Expired -> a.until?.let { parts.add("Ended $it") }
    }
    // Active and Scheduled rows always get an end part, either "until X" or "no end".
    if (group != AnnGroup.Expired) parts.add(a.until?.let { "until $it" } ?: "no end")
    a.by?.let { parts.add("by $it") }
    a.translation?.fromName?.let { parts.add("translated from $it") }
    val line = parts.joinToString(" · ")
    // Only the first character is uppercased. An Active row with no posted value therefore reads
    // "No end …" or "Until …". An empty line stays empty.
    return line.replaceFirstChar { it.uppercase() }
}

/**
 * Returns a new formatter on each call, so no formatter instance is shared between callers. Both
 * the US locale and UTC are fixed so the output matches the picker's UTC millis.
 */
private fun utcFormat(pattern: String): SimpleDateFormat {
    val format = SimpleDateFormat(pattern, Locale.US)
    format.timeZone = TimeZone.getTimeZone("UTC")
    return format
}

/**
 * The post/edit/schedule editor sheet: tag picker (with custom-tag free text), the text box with its
 * counter, "How long", the start, notifications, guests and pin. Saving closes the sheet on success.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AnnouncementEditor(store: AppStore, overview: AdminOverview, mode: EditorMode, onDismiss: () -> Unit) {
    val c = Laundry.colors
    // Only Edit counts as editing. Again fills the fields from an old announcement but saves as a
    // new "post".
    val isEdit = mode is EditorMode.Edit
    // The announcement the fields start from (editing, or posting an expired one again).
    val a = when (mode) {
        is EditorMode.Edit -> mode.a
        is EditorMode.Again -> mode.a
        EditorMode.New -> null
    }
    // A null tag list means tags are not in use at all. In that case no "tag" key is sent (see
    // save), and the picker is hidden.
    val tagList = overview.announceTags
    var text by remember { mutableStateOf(a?.text ?: "") }
    var tag by remember { // "" = none; CUSTOM_TAG = free text below
        // A stored tag that is not in the offered list, or any tag when the list is null, selects
        // the custom sentinel. A listed tag selects itself, and no tag gives "" (None).
        mutableStateOf(a?.tag?.let { t -> if (tagList == null || !tagList.contains(t)) CUSTOM_TAG else t } ?: "")
    }
    // customTag holds the old tag text only in the custom case, so switching the picker to Custom…
    // shows it ready to edit.
    var customTag by remember { mutableStateOf(a?.tag?.takeUnless { t -> tagList != null && tagList.contains(t) } ?: "") }
    // Editing starts with either "date" (when the announcement has an end day) or no end. New and
    // Again start at one week, so editing never preselects a day count.
    var until by remember { mutableStateOf(if (isEdit) (if (a?.untilDay != null) "date" else "") else "7") } // "" none | "<days>" | "date"
    var untilDay by remember { mutableStateOf(if (isEdit) a?.untilDay else null) } // yyyy-MM-dd when until == "date"
    // The start: null = post now; else "yyyy-MM-ddTHH:mm".
    var startsLocal by remember { mutableStateOf(if (isEdit && a?.phase == "scheduled") a?.startsLocal else null) }
    var pinned by remember { mutableStateOf(a?.pinned ?: false) }
    // Notifying is on by default for new posts and off when editing, so a plain edit does not
    // re-notify unless it is switched on.
    var notify by remember { mutableStateOf(!isEdit) }
    // The guests toggle only matters when some account has a floor.
    val anyFloor = overview.users.any { it.floorStatus != null }
    var guests by remember { mutableStateOf(a?.guests ?: false) }
    var pickDay by remember { mutableStateOf(false) }
    var pickStartDay by remember { mutableStateOf(false) }
    // A non-null value here is the second step of scheduling: a start day chosen and waiting for a
    // time.
    var pickStartTime by remember { mutableStateOf<String?>(null) } // the picked start day, waiting for a time

    // The trimmed text drives the counter, the Post/Save enable check and the payload.
    val t = text.trim()
    // The tag sent on the wire — the custom sentinel resolves to the free-text value.
    val effectiveTag = if (tag == CUSTOM_TAG) customTag.trim().replace(Regex("\\s+"), " ") else tag

    /** Posts or edits with the editor's payload; closes the sheet when the server accepts it. */
    fun save() {
        // A LinkedHashMap keeps the keys in the order they are added.
        val body = LinkedHashMap<String, Any>()
        body["action"] = if (isEdit) "edit" else "post"
        // Only Edit sends an id. Again has none, so the server treats it as a new post.
        if (mode is EditorMode.Edit) body["id"] = mode.a.id
        // The text is trimmed before take(), so leading spaces do not count toward announceMax.
        body["text"] = t.take(overview.announceMax)
        body["pinned"] = pinned
        if (tagList != null) body["tag"] = effectiveTag
        // Day counts go out as integers, for example "14" becomes 14. Choosing "date" without a
        // day sends "", the same value as no end. A non-numeric choice falls back to 7.
        body["expires"] = when (until) {
            "date" -> untilDay ?: ""
            "" -> ""
            else -> until.toIntOrNull() ?: 7
        }
        // An empty "starts" means post now. Otherwise it is the local "yyyy-MM-ddTHH:mm" string
        // built by the time picker.
        body["starts"] = startsLocal ?: ""
        // "notify" and "guests" are sent only when their switches are shown, so hidden options
        // never reach the server.
        if (overview.canNotifyAnnounce) body["notify"] = notify
        if (anyFloor) body["guests"] = guests
        // The sheet closes only when adminAct reports success. On failure it stays open with
        // everything the admin entered.
        store.launch { if (store.adminAct("/api/admin/announcements", body)) onDismiss() }
    }

    // skipPartiallyExpanded opens the sheet fully, since the editor is taller than a half-height
    // sheet.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = c.pane) {
        Column(
            Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The title separates three cases. Editing gives "Edit announcement", Again has a
            // source announcement but is not an edit and gives "Post it again", and anything else
            // is new.
            Text(
                when {
                    isEdit -> "Edit announcement"
                    a != null -> "Post it again"
                    else -> "New announcement"
                },
                color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            )

            // ── Tag + custom tag ──────────────────────────────────────────────────────────────
            // The picker only when the list is non-empty.
            tagList?.takeIf { it.isNotEmpty() }?.let { tags ->
                // Empty tag = "None", the last option the custom sentinel.
                val options = buildList { add("" to "None"); tags.forEach { add(it to it) }; add(CUSTOM_TAG to "Custom…") }
                // The tag dropdown's open state is remembered inside this block, which is composed
                // only when the tag list is non-empty.
                var tagMenu by remember { mutableStateOf(false) }
                Box {
                    TextButton(onClick = { tagMenu = true }) {
                        // The button shows the label of the current choice. A value missing from
                        // the options falls back to "None".
                        Text(options.firstOrNull { it.first == tag }?.second ?: "None")
                    }
                    DropdownMenu(expanded = tagMenu, onDismissRequest = { tagMenu = false }) {
                        options.forEach { (v, label) ->
                            DropdownMenuItem(text = { Text(label) }, onClick = { tag = v; tagMenu = false })
                        }
                    }
                }
                // The custom free-text box appears when the sentinel is selected.
                if (tag == CUSTOM_TAG) {
                    // The free-text box is shown only while the sentinel is selected. Its content
                    // is kept if the admin switches away and back.
                    OutlinedTextField(
                        customTag, { customTag = it }, Modifier.fillMaxWidth(),
                        singleLine = true,
                        placeholder = { Text("Tag text") },
                    )
                }
            }

            // ── Text + counter ────────────────────────────────────────────────────────────────
            OutlinedTextField(
                text, { text = it.take(overview.announceMax) }, Modifier.fillMaxWidth(),
                placeholder = { Text("What's going on") },
                minLines = 3,
            )
            // The counter shows the trimmed length, so it can read less than the number of
            // characters typed. The field itself caps raw input at announceMax.
            Text("${t.length}/${overview.announceMax}", color = c.secondary, fontSize = 11.sp, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.End)

            // ── How long: no end | end of today | 3 days | 1 week | 2 weeks | Pick a day… ─────
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("HOW LONG", color = c.secondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                // The choices scroll sideways because six labels may not fit on a narrow screen.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    UNTIL_CHOICES.forEach { (v, label) ->
                        val on = until == v
                        Text(
                            label, color = if (on) c.blue else c.ink, fontSize = 13.sp,
                            fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
                            modifier = Modifier.clickable { until = v; if (v == "date") pickDay = true }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                        )
                    }
                }
                // "Ends …" appears only after a day has actually been chosen.
                if (until == "date") {
                    untilDay?.let { Text("Ends $it", color = c.secondary, fontSize = 12.sp) }
                }
            }

            // ── When it starts ────────────────────────────────────────────────────────────────
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("WHEN IT STARTS", color = c.secondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                // Copying the state into a local val lets the null check smart-cast s for the
                // branch below.
                val s = startsLocal
                if (s == null) {
                    Text("Starts now", color = c.secondary, fontSize = 12.sp)
                    TextButton(onClick = { pickStartDay = true }) { Text("Schedule instead") }
                } else {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Shows the stored "yyyy-MM-ddTHH:mm" as "yyyy-MM-dd HH:mm" and ellipsizes
                        // it if the row is tight.
                        Text(s.replace('T', ' '), color = c.secondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        // Change restarts both steps, day first and then time.
                        Text("Change", color = c.blue, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable { pickStartDay = true })
                        // "Start now" only clears the start, so the announcement posts immediately
                        // on save.
                        Text("Start now", color = c.blue, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable { startsLocal = null })
                    }
                }
            }

            // ── Notifications and guests ──────────────────────────────────────────────────────
            if (overview.canNotifyAnnounce) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("💬  Send notification", Modifier.weight(1f))
                    Switch(notify, { notify = it })
                }
            }
            if (anyFloor) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("👤  Tell guests who arrive", Modifier.weight(1f))
                    Switch(guests, { guests = it })
                }
            }

            // ── Pin ────────────────────────────────────────────────────────────────────────────
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The switch starts from the announcement's own pinned flag, or off for a new one.
                Text("📌  Pin this one (and stays on top)", Modifier.weight(1f))
                Switch(pinned, { pinned = it })
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onDismiss) { Text("Cancel") }
                // Saving needs non-blank trimmed text and an idle store, which blocks double
                // submission while a request runs.
                Button(onClick = { save() }, enabled = t.isNotEmpty() && !store.isBusy) {
                    Text(if (isEdit) "Save" else "Post")
                }
            }
        }
    }

    // ── The end-day picker. Closing it without a day falls back to one week. ───────────────────
    if (pickDay) {
        // Starts at the stored end day, parsed in UTC to match the picker. runCatching turns an
        // unparsable stored value into null. Without a usable day it starts a week ahead: 7 ×
        // 86,400,000 ms = 604,800,000 ms.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = untilDay?.let { runCatching { utcFormat("yyyy-MM-dd").parse(it)?.time }.getOrNull() }
                ?: (System.currentTimeMillis() + 7 * 86_400_000L),
        )
        // Dismissing, cancelling, or pressing OK with no selection falls back to one week if no
        // end day was ever set. That keeps "date" from being left selected with nothing to send.
        DatePickerDialog(
            onDismissRequest = { pickDay = false; if (untilDay == null) until = "7" },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { untilDay = utcFormat("yyyy-MM-dd").format(Date(it)) }
                    pickDay = false; if (untilDay == null) until = "7"
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { pickDay = false; if (untilDay == null) until = "7" }) { Text("Cancel") } },
        ) { DatePicker(state) }
    }

    // ── Scheduling: first the start day, then the time of day ──────────────────────────────────
    if (pickStartDay) {
        // Cancel changes nothing.
        val state = rememberDatePickerState(initialSelectedDateMillis = System.currentTimeMillis())
        // OK with a selected day passes it to the time step. Cancel, dismissing, or OK without a
        // selection leaves the current start unchanged.
        DatePickerDialog(
            onDismissRequest = { pickStartDay = false },
            confirmButton = {
                TextButton(onClick = {
                    pickStartDay = false
                    state.selectedDateMillis?.let { pickStartTime = utcFormat("yyyy-MM-dd").format(Date(it)) }
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { pickStartDay = false }) { Text("Cancel") } },
        ) { DatePicker(state) }
    }
    // The time dialog opens with 09:00 in 24-hour mode. Set combines the pending day and the
    // chosen time, so 9 and 5 give "<day>T09:05". Cancel drops the pending day and leaves
    // startsLocal unchanged.
    pickStartTime?.let { day ->
        val time = rememberTimePickerState(initialHour = 9, initialMinute = 0, is24Hour = true)
        AlertDialog(
            onDismissRequest = { pickStartTime = null },
            confirmButton = {
                TextButton(onClick = {
                    startsLocal = String.format(Locale.US, "$day" + "T%02d:%02d", time.hour, time.minute)
                    pickStartTime = null
                }) { Text("Set") }
            },
            dismissButton = { TextButton(onClick = { pickStartTime = null }) { Text("Cancel") } },
            title = { Text("Time of day") },
            text = { TimePicker(time) },
        )
    }
}

/** The announcement lists the section switches between: showing now, waiting for their start, and ended. */
private enum class AnnGroup { Active, Scheduled, Expired }

/**
 * The old single-announcement form, for a server that sends no announcement lists: the text
 * everyone sees at the top, which the admin replaces or clears.
 */
@Composable
internal fun AnnouncementSection(store: AppStore, overview: AdminOverview) {
    val c = Laundry.colors
    // The draft is local state that is only remembered, so it is lost on configuration change.
    var text by remember { mutableStateOf("") }
    Section("Announcement") {
        // The current announcement is rendered as Markdown. An empty string counts as no
        // announcement.
        if (overview.announcement.isNotEmpty()) MarkdownText(overview.announcement)
        else Text("No announcement.", color = c.secondary, fontSize = 14.sp)
        // Input is capped at announceMax as it is typed.
        OutlinedTextField(
            text, { text = it.take(overview.announceMax) }, Modifier.fillMaxWidth(),
            placeholder = { Text("A new announcement") },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The trimmed text is captured before the field is cleared, so the request carries it.
            // The field empties right away, whatever the request's result.
            PillButton("Post", {
                val body = mapOf("text" to text.trim())
                text = ""
                store.launch { postAnnouncement(store, body) }
            }, enabled = text.isNotBlank() && !store.isBusy)
            // Remove appears only while there is a current announcement to clear.
            if (overview.announcement.isNotEmpty()) OutlinePillButton("Remove", { store.launch { clearAnnouncement(store) } }, color = c.red)
        }
    }
}
