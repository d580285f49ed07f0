/*
 * Shows the floor's events from the store, switching between the upcoming feed and the past feed,
 * and opens a tapped event in a bottom sheet. Local Compose state drives everything shown over the
 * list: openId picks the sheet's event, dialog holds the current EventStep, editor holds the edit
 * target and adminOnly raises the blocked notice. Effects load the feed, mark events seen and take
 * the one-shot store requests composeEvent and pendingEvent, but only once the feed exists.
 * EventDialogs moves between steps by handing the next step back, and EventEditor keeps the form
 * in remembered states that its pickers write back to as strings.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.EventTexts
import com.welrovio.laundryroom.data.EventsList
import com.welrovio.laundryroom.data.FloorEvent
import com.welrovio.laundryroom.data.NoteGroup
import com.welrovio.laundryroom.data.VisibilityChange
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.AppTab
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// The floor's events: the list, one event's sheet, its dialogs and the editor.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EventsScreen(store: AppStore, onBack: () -> Unit, backLabel: String) {
    val colors = Laundry.colors
    // Null means no dialog. EventDialogs replaces it with the next step, or clears it to close.
    var dialog by remember { mutableStateOf<EventStep?>(null) }
    // Null means the editor is closed. The second value is the event being changed, or null for a
    // new one. addEvent sets the first value to true and the menu's edit path sets it to false,
    // but EventEditor only receives the second.
    var editor by remember { mutableStateOf<Pair<Boolean, FloorEvent?>?>(null) }
    // Upcoming events or past ones.
    var segment by rememberSaveable { mutableStateOf("upcoming") }
    // The event open in a sheet, held by id so the sheet always reads what the lists say now.
    var openId by remember { mutableStateOf<Int?>(null) }
    // Raises the dialog that explains why this person can't add an event.
    var adminOnly by remember { mutableStateOf(false) }
    // The one way into creating an event: the editor where the list allows adding, otherwise the
    // notice that says why not.
    val addEvent: () -> Unit = remember(store) {
        {
            // If the feed hasn't loaded yet, canAdd reads as null rather than true, so the tap
            // shows the notice instead of the editor.
            if (store.eventsList?.canAdd == true) editor = true to null
            else adminOnly = true
        }
    }

    // Load the feed, then mark events as seen.
    LaunchedEffect(Unit) {
        // The effect runs once per entry into composition, so each visit reloads the upcoming
        // feed.
        store.loadEvents()
        // Events are marked seen only after loadEvents has returned.
        store.markSeen(NoteGroup.Events)
    }
    LaunchedEffect(segment) {
        // The key restarts this effect on every switch, so each switch to "past" reloads that
        // feed. It also runs on entry if a saved segment brings back "past".
        if (segment == "past") store.loadEventsPast()
    }
    // A request to compose an event: once the feed has loaded, clear the flag and open the editor,
    // unless the list is muted.
    LaunchedEffect(store.composeEvent, store.eventsList != null) {
        if (!store.composeEvent) return@LaunchedEffect
        val list = store.eventsList ?: return@LaunchedEffect
        // The flag is cleared before the muted check, so on a muted list the request is dropped
        // without showing anything.
        store.composeEvent = false
        if (!list.muted) addEvent()
    }
    // An event asked for from elsewhere: open it once the feed has it, or say it's gone.
    val pending = store.pendingEvent
    // Keying on the number of events lets a reload retry the lookup. Once any feed is present, the
    // request is consumed at once, and only upcoming events are searched, so an event missing from
    // that list gets the message right away.
    LaunchedEffect(pending, store.eventsList?.events?.size) {
        val id = pending ?: return@LaunchedEffect
        val list = store.eventsList ?: return@LaunchedEffect
        store.pendingEvent = null
        if (list.events.any { it.id == id }) openId = id
        else store.show("That event is over or was cancelled.", true)
    }

    // Pull-to-refresh always reloads upcoming events, and reloads past events only while that
    // segment is showing.
    Refreshable(store, onRefresh = {
        store.loadEvents()
        if (segment == "past") store.loadEventsPast()
    }) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(backLabel, fontSize = 14.sp, color = colors.blue, modifier = Modifier.clickable(role = Role.Button, onClick = onBack))
            Text("Events", fontSize = 28.sp, fontWeight = FontWeight.SemiBold, color = colors.ink)

            val list = store.eventsList
            // A feed that hasn't loaded yet counts as switched on, so the buttons show with no
            // rows under them.
            if (list != null && !list.on) GlassCard { Text("This floor has events switched off by an admin.", fontSize = 14.sp, color = colors.secondary, lineHeight = 21.sp) }
            else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinePillButton("Upcoming", onClick = { segment = "upcoming" })
                    OutlinePillButton("The past", onClick = { segment = "past" })
                    PillButton("New event", onClick = addEvent)
                }
                // A null feed for the chosen segment shows no rows.
                val shown = if (segment == "past") store.eventsPast else list
                shown?.events?.forEach { e ->
                    // A tap opens the event in its sheet.
                    GlassCard(Modifier.fillMaxWidth().clickable { openId = e.id }) {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(e.emoji, fontSize = 24.sp)
                            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                RawText(e.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = colors.ink)
                                Text(e.`when`, fontSize = 13.sp, color = colors.secondary)
                            }
                        }
                    }
                }
            }
        }
    }

    // The sheet's event is looked up again on every composition, first among upcoming events and
    // then among past ones, so a reload changes what the sheet shows.
    val sheetEvent = openId?.let { id -> store.eventsList?.events?.find { it.id == id } ?: store.eventsPast?.events?.find { it.id == id } }
    // When the event drops out of both lists, for example after a reload that no longer has it,
    // the id is cleared during composition and the sheet closes.
    if (openId != null && sheetEvent == null) openId = null
    sheetEvent?.let { e ->
        val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(onDismissRequest = { openId = null }, sheetState = sheet, containerColor = colors.pane) {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp).padding(bottom = 24.dp).navigationBarsPadding(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                BigPoster {
                    Text(e.emoji, fontSize = 56.sp)
                }
                // Signing up runs straight away, but leaving and the menu go through dialog steps.
                // The sheet's card is never highlighted.
                EventCard(store, e, highlighted = false, onSignUp = { store.launch { signUpEventWithFlagAction(store, e) } }, onLeave = { dialog = EventStep.Leave(e) }, onMenu = { dialog = EventStep.Menu(e) })
            }
        }
    }

    // Shown when this person can't add an event here.
    if (adminOnly) {
        val list = store.eventsList
        // Events are switched off on this floor.
        val off = list != null && !list.on
        // Here the person counts as invited whenever events are on, and can claim admin only when
        // events are on as well.
        val invited = !off
        val signer = store.canClaimAdmin && !off
        // Admin status comes from either the list or the store.
        val (title, body) = EventTexts.blocked(invited, list?.isAdmin == true || store.isAdmin, store.canClaimAdmin)
        // When the person can claim admin, the confirm button switches to the You tab and "Not
        // now" is added. Otherwise there is a single "Got it".
        AlertDialog(onDismissRequest = { adminOnly = false }, title = { Text(title) }, text = { Text(body) },
            confirmButton = {
                if (signer) TextButton(onClick = { adminOnly = false; store.tab = AppTab.You }) { Text("Go to Settings") }
                else TextButton(onClick = { adminOnly = false }) { Text("Got it") }
            }, dismissButton = if (signer) { { TextButton(onClick = { adminOnly = false }) { Text("Not now") } } } else null)
    }

    // Choosing to edit clears openId, which closes the sheet before the editor opens.
    dialog?.let { step -> EventDialogs(store, step, { dialog = it }, { e -> openId = null; editor = false to e }) }
    // The editor is composed only while the upcoming feed is loaded. Its dismiss sets editor back
    // to null, so each open remembers new form state.
    editor?.let { (_, existing) -> store.eventsList?.let { EventEditor(store, it, existing) { editor = null } } }
}

@Composable
private fun EventCard(store: AppStore, e: FloorEvent, highlighted: Boolean, onSignUp: () -> Unit, onLeave: () -> Unit, onMenu: () -> Unit, modifier: Modifier = Modifier) {
    val colors = Laundry.colors
    val uri = LocalUriHandler.current
    // The highlight border uses the same 20 dp corner radius the card is drawn with.
    val edge = if (highlighted) Modifier.border(2.dp, colors.blue, RoundedCornerShape(20.dp)) else Modifier
    GlassCard(modifier.fillMaxWidth().then(edge), padding = 20.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Text(e.emoji, fontSize = 30.sp)
            // A URL counts as a link only on a "link" event. Other kinds ignore it.
            val link = e.url?.takeIf { e.kind == "link" }
            // A sign-up event with any non-null status gets no controls. A link event always gets
            // its button.
            val showAction = (e.kind == "signup" && e.status == null) || link != null
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                RawText(e.title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = colors.ink)
                Text(e.`when`, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = colors.blue)
                e.place?.let { RawText("📍 $it", fontSize = 14.sp, color = colors.secondary) }
                // A status line wins over "Happening now". The empty else branch draws nothing.
                e.statusLine?.let { Tag(it, colors.amber) } ?: if (e.started) Tag("Happening now", colors.good) else {}
                e.details?.let { RawText(it, fontSize = 14.sp, color = colors.ink, lineHeight = 19.sp) }
                Text("By ${if (e.mine) "you" else e.organizer}", fontSize = 12.sp, color = colors.secondary)
                e.countLine?.let { Text(it, fontSize = 12.sp, color = colors.secondary, lineHeight = 16.sp) }
                VisibilityLines(e.visibility, e.visibilityLog)
                // Sign-up controls for an open sign-up event, a button for a link event.
                if (showAction) Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A "going" person can drop out, and a "waitlist" person sees their place, #0
                    // when it's unknown, and can leave. Anyone else gets a sign-up button unless
                    // the event has started. The button's label depends on isFull, and it is
                    // disabled while the store is busy.
                    if (e.kind == "signup" && e.status == null) when (e.me) {
                        "going" -> { Tag("You're going ✓", colors.good); Text("Can't come", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = colors.blue, modifier = Modifier.clickable(role = Role.Button, onClick = onLeave)) }
                        "waitlist" -> { Tag("Waiting list #${e.myPlace ?: 0}", colors.amber); Text("Leave", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = colors.blue, modifier = Modifier.clickable(role = Role.Button, onClick = onLeave)) }
                        else -> if (!e.started) PillButton(if (e.isFull) "Join the waiting list" else "Sign up", onClick = onSignUp, enabled = !store.isBusy)
                    }
                    if (link != null) OutlinePillButton("Open the link", onClick = { openLink(uri, link) })
                }
            }
            // Each card keeps its own sharing flag, so only that card's share dialog opens.
            var sharing by remember { mutableStateOf(false) }
            IconButton(onClick = { sharing = true }, modifier = Modifier.size(36.dp)) { EventCardShareIcon(e, colors) }
            if (sharing) {
                // A missing place is dropped from the poster lines. With no cover, the default
                // cover's colors are used.
                val spec = PosterSpec("events", e.id, e.title, "Event", e.emoji, lines = listOfNotNull(e.`when`, e.place), colors = (e.cover ?: com.welrovio.laundryroom.data.Cover.DEFAULT).colors)
                SharePosterDialog(store, spec) { sharing = false }
            }
            IconButton(onClick = onMenu, modifier = Modifier.size(36.dp)) { Icon(Icons.Default.MoreHoriz, "More", tint = colors.secondary, modifier = Modifier.size(20.dp)) }
        }
    }
}

// The visibility badge and the latest change to who can see the event.
@Composable
fun VisibilityLines(visibility: String, log: List<VisibilityChange>) {
    val colors = Laundry.colors
    // The badge shows only when the text helper returns one, and only the newest change in the log
    // is shown.
    EventTexts.visibilityBadge(visibility)?.let { Text(it, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = colors.amber) }
    log.lastOrNull()?.let { Text(EventTexts.changeLine(it), fontSize = 11.sp, color = colors.secondary) }
}

@Composable
private fun EventDialogs(store: AppStore, step: EventStep, onStep: (EventStep?) -> Unit, onEdit: (FloorEvent) -> Unit) {
    val colors = Laundry.colors
    val e = step.event
    // Closing and finishing a step both set the step to null. Confirm actions call close before
    // launching their work, so the dialog is gone while the work runs.
    val close = { onStep(null) }
    // Cancel adds an appeal note when the event isn't the person's own. Leave adds a waiting-list
    // note only when the person is going and waitlist is above 0, otherwise no body at all.
    // Visibility targets the key "event:<id>".
    when (step) {
        is EventStep.Menu -> AlertDialog(onDismissRequest = close,
            title = { RawText(e.title) },
            text = { Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(e.`when`, fontSize = 14.sp, color = colors.secondary, modifier = Modifier.padding(bottom = 8.dp))
                // Someone who can edit gets change, visibility and cancel. Anyone else can only
                // report.
                if (e.canEdit) {
                    PersonChoice("Change it") { onStep(null); onEdit(e) }
                    // The chooser is also offered when the event's visibility is something other
                    // than "floor", even if the state doesn't allow widening.
                    if (store.state?.canWiden == true || e.visibility != "floor") PersonChoice("Who can see it") { onStep(EventStep.Visibility(e)) }
                    // The "(admin)" label appears when the event isn't the person's own.
                    PersonChoice(if (e.mine) "Cancel the event" else "Cancel the event (admin)") { onStep(EventStep.Cancel(e)) }
                } else PersonChoice("Report the event") { onStep(EventStep.Report(e)) }
            }},
            confirmButton = {},
            dismissButton = { TextButton(onClick = close) { Text("Cancel", color = colors.secondary) } })
        is EventStep.Cancel -> ConfirmDialog("Cancel this event?", "Everyone who signed up gets a notification." + if (e.mine) "" else " The organizer is told and can appeal.", "Cancel the event", destructive = true, onConfirm = { close(); store.launch { cancelEventAction(store, e) } }, onDismiss = close, dismissLabel = "Keep it")
        is EventStep.Leave -> ConfirmDialog(if (e.me == "going") "Can't come after all?" else "Leave the waiting list?", if (e.me == "going" && e.waitlist > 0) "Your place goes to the first person on the waiting list." else null, if (e.me == "going") "Take me off" else "Leave", destructive = true, onConfirm = { close(); store.launch { signUpEventAction(store, e) } }, onDismiss = close)
        is EventStep.Visibility -> VisibilityChooser(store, VisibilityTarget("event:${e.id}", e.visibility, e.title), close)
        is EventStep.Report -> ReportDialog("Report this event?", "Pick what's wrong. The admins get it right away and decide. ${e.organizer} isn't told who reported it.", onReport = { reason, note -> close(); store.launch { reportEventAction(store, e, reason, note) } }, onDismiss = close)
    }
}

// Dates as YYYY-MM-DD in UTC, the way the date picker's millis are read.
private fun dayFormat(): SimpleDateFormat =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

/**
 * Seeds the form from the event's edit values or from defaults, shows it in a bottom sheet and
 * overlays a date picker or time picker when asked. The remembered values reset on each open
 * because dismissing removes the editor from composition. Dates are stored as YYYY-MM-DD in UTC
 * and times as HH:mm.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EventEditor(store: AppStore, list: EventsList, event: FloorEvent?, onDismiss: () -> Unit) {
    val colors = Laundry.colors
    val edit = event?.edit
    // 86,400,000 ms is 24 hours. The result is the UTC calendar day 24 hours from now, which can
    // differ from the local calendar day near midnight.
    val tomorrow = remember { dayFormat().format(Date(System.currentTimeMillis() + 86_400_000L)) }
    val title = remember { mutableStateOf(edit?.title ?: "") }
    // An empty emoji counts as missing, so it falls back to the first one in the list.
    val emoji = remember { mutableStateOf(edit?.emoji?.ifEmpty { null } ?: EventTexts.EMOJIS[0]) }
    // The State objects and their delegated variables both stay in use. The sheet content gets the
    // State objects, and the pickers below write through the variables.
    val dateState = remember { mutableStateOf(edit?.date ?: tomorrow) }
    var date by dateState
    val timeState = remember { mutableStateOf(edit?.time ?: "19:00") }
    var time by timeState
    val endState = remember { mutableStateOf(edit?.end ?: "") }
    var end by endState
    val place = remember { mutableStateOf(edit?.place ?: "") }
    val details = remember { mutableStateOf(edit?.details ?: "") }
    // A new event starts as kind "info".
    val kind = remember { mutableStateOf(edit?.kind ?: "info") }
    val url = remember { mutableStateOf(edit?.url ?: "") }
    // Places are kept as text. At submit, empty input sends no capacity.
    val capacity = remember { mutableStateOf(edit?.capacity?.toString() ?: "") }
    // An existing cover shows the image the event already has, else the media path for it.
    val poster = remember {
        // The cover id, an image address that is present only when a cover exists, and the
        // palette, which defaults to "".
        PosterChoice(edit?.cover, edit?.cover?.let { cover -> event?.cover?.imageUrl ?: "/api/media/$cover" }, edit?.palette ?: "")
    }
    val pickDateState = remember { mutableStateOf(false) }
    var pickDate by pickDateState
    // Every open starts at "floor"; only a new event offers the choice.
    val visibility = remember { mutableStateOf("floor") }
    val notify = remember { mutableStateOf(true) }
    // "start" or "end" while a time is being picked.
    val pickTimeState = remember { mutableStateOf<String?>(null) }
    var pickTime by pickTimeState
    // A new event on a list where non-admins' events wait for approval.
    val needsApproval = event == null && list.who == "approve" && !list.isAdmin

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = colors.pane) {
        // EventEditorContent builds the sheet body, which is then run in the sheet's column scope.
        EventEditorContent(
            event, colors, list, store, poster, edit, needsApproval, title, emoji, dateState, pickDateState, timeState,
            pickTimeState, endState, place, details, kind, url, capacity, visibility, notify, onDismiss,
        )(this)
    }

    if (pickDate) {
        // A date that doesn't parse gives null, and the picker then opens with nothing selected.
        val initial = runCatching { dayFormat().parse(date)?.time }.getOrNull()
        // The initial selection is read only when the dialog first appears. Later changes to date
        // don't move the picker while it is open.
        val state = rememberDatePickerState(initialSelectedDateMillis = initial)
        // Pressing OK with nothing selected leaves the date unchanged and closes the dialog.
        DatePickerDialog(onDismissRequest = { pickDate = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { date = dayFormat().format(Date(it)) }
                    pickDate = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { pickDate = false }) { Text("Cancel") } }) {
            DatePicker(state)
        }
    }

    pickTime?.let { which ->
        val current = if (which == "start") time else end.ifEmpty { time }
        // An empty end time starts the picker at the start time. "19:30" splits into 19 and 30,
        // and unreadable parts fall back to 19 and 0.
        val parts = current.split(":")
        val state = rememberTimePickerState(parts.getOrNull(0)?.toIntOrNull() ?: 19, parts.getOrNull(1)?.toIntOrNull() ?: 0, is24Hour = true)
        // OK pads both numbers to two digits, so hour 7 and minute 5 become "07:05", then writes
        // the result to the start or end time and closes the dialog.
        AlertDialog(onDismissRequest = { pickTime = null },
            confirmButton = {
                TextButton(onClick = {
                    val picked = String.format(Locale.US, "%02d:%02d", state.hour, state.minute)
                    if (which == "start") time = picked else end = picked
                    pickTime = null
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { pickTime = null }) { Text("Cancel") } },
            title = { Text(if (which == "start") "Starts at" else "Ends at") },
            text = { TimePicker(state) })
    }
}
