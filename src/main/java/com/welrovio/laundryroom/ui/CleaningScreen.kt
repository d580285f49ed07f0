/*
 * Shows the cleaning team screen from the store's CleaningState. It loads that state and marks its
 * notes seen when the screen first appears, and reloads it on pull-to-refresh. Every action goes
 * through store.cleaningAct in a background launch, with an action name and a body map. Actions
 * that need a person, group or day build a Choice, and CleaningScreen holds the single Choice
 * state. While that state is set it shows an AlertDialog, which stays open until an option is
 * picked or the dialog is dismissed. Picking clears the state before running pick, so a pick can
 * open a follow-up Choice.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.welrovio.laundryroom.data.CleaningState
import com.welrovio.laundryroom.data.CleaningTexts
import com.welrovio.laundryroom.data.NoteGroup
import com.welrovio.laundryroom.store.AppStore
import kotlinx.coroutines.Job

/** The cleaning team: your summary, requests waiting on you, cleaning days, the swap
 *  board, your own requests, favours and groups. */
@Composable
fun CleaningScreen(store: AppStore, onBack: () -> Unit, backLabel: String) {
    val colors = Laundry.colors
    // The state object itself is kept so it can be handed to RequestButtons and
    // CleaningScreenIouButtons, while the delegated choice variable below reads and writes the
    // same value.
    val choiceState = remember { mutableStateOf<Choice?>(null) }
    var choice by choiceState
    // Keyed on Unit, so this runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        store.loadCleaning()
        store.markSeen(NoteGroup.Cleaning)
    }

    // Sends a cleaning action to the store in the background.
    fun act(what: String, body: Map<String, Any?>): Job = store.launch { store.cleaningAct(what, body) }

    // Refresh reloads the general store state as well, since the ask cards below read store.state
    // rather than the cleaning state.
    Refreshable(store, onRefresh = { store.refresh(); store.loadCleaning() }) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            BackRow(backLabel, onBack)
            ScreenTitle("Cleaning team")

            // A null cleaning state means it has not loaded yet or loading failed; the text turns
            // red only when cleaningError is set, otherwise it reads "Loading…".
            val cs = store.cleaning
            if (cs == null) {
                Text(
                    store.cleaningError ?: "Loading…",
                    color = if (store.cleaningError != null) colors.red else colors.secondary,
                    fontSize = 15.sp,
                )
                // Leaves only the Column lambda, so the back row and title stay on screen and
                // nothing below them is drawn.
                return@Column
            }

            if (!cs.on) {
                Text(
                    "The cleaning team is turned off here. An admin can turn it on " +
                        "on the web page.",
                    color = colors.secondary,
                    fontSize = 15.sp,
                )
                // Same early exit when the team is switched off, so no cards or buttons appear.
                return@Column
            }

            // Asks that belong to the cleaning team (ids starting with "c:" or "cn:").
            val askList = store.state?.asks.orEmpty()
                .filter { it.id.startsWith("c:") || it.id.startsWith("cn:") }
            // key ties each card's remembered state to its ask id, so it follows the right ask
            // when the list changes; reminding is a no-op here.
            askList.forEach { ask -> key(ask.id) { AskCard(store, ask, onRemind = {}) } }

            // The value sent is one of the keys from MeCard's chips: "admins", "members" or "me".
            MeCard(cs, onTotals = { act("visibility", mapOf("value" to it)) })

            cs.notify?.let { CleaningNoticeCard(store, it) }

            // ── Waiting on you ──
            if (cs.incoming.isNotEmpty()) {
                SectionTitle("Waiting for you")
                cs.incoming.forEach { req ->
                    key(req.id) {
                        // Falls back to the raw kind when KIND_TITLE has no entry, e.g. kind
                        // "cover" from sender X shows "cover · X".
                        RequestRow(
                            title = "${CleaningTexts.KIND_TITLE[req.kind] ?: req.kind} · ${req.from}",
                            detail = CleaningTexts.describe(req),
                        ) { RequestButtons(req, store, cs, choiceState) { w, b -> act(w, b) } }
                    }
                }
            }

            // ── Cleaning days ──
            SectionTitle("Cleaning days")
            if (cs.schedule.isEmpty()) {
                Text(
                    "No cleaning days are set yet. An admin picks them on the web page.",
                    color = colors.secondary,
                    fontSize = 14.sp,
                )
            }
            cs.schedule.forEach { day ->
                key(day.day) {
                    // This lambda is typed to return Unit, so the Job from store.launch is
                    // dropped; act() returns a Job and so is not passed here directly.
                    DayCard(store, cs, day, onChoice = { choice = it }) { action, body ->
                        store.launch { store.cleaningAct(action, body) }
                    }
                }
            }

            // ── Swap board ──
            if (cs.board.isNotEmpty()) {
                SectionTitle("Swap board")
                cs.board.forEach { req ->
                    key(req.id) {
                        // A missing dayLabel gives an empty prefix, e.g. detail ". They'd owe you
                        // one."
                        RequestRow(
                            title = "${req.from} needs a cover",
                            detail = "${req.dayLabel ?: ""}. They'd owe you one.",
                        ) { CleaningScreenCoverButton(store, req)() }
                    }
                }
            }

            // ── You asked ──
            if (cs.outgoing.isNotEmpty()) {
                SectionTitle("You asked")
                cs.outgoing.forEach { req ->
                    key(req.id) {
                        // "lead" is tested first, so an accepted request shows the lead message
                        // even when it is also open; otherwise the text falls back from the person
                        // to the group to "an answer".
                        val waiting = when {
                            req.status == "lead" -> "Accepted, waiting for the group lead"
                            req.open -> "On the swap board"
                            else -> "Waiting for ${req.to ?: req.toGroup ?: "an answer"}"
                        }
                        RequestRow(
                            title = "${CleaningTexts.KIND_TITLE[req.kind] ?: req.kind} · ${req.dayLabel ?: ""}",
                            detail = waiting,
                        ) { CleaningScreenWithdrawButton(store, req)() }
                    }
                }
            }

            // ── Favours ──
            if (cs.ious.isNotEmpty()) {
                SectionTitle("Favours")
                cs.ious.forEach { iou ->
                    key(iou.id) {
                        // With day "Mon", no transferTo and iOwe true this builds "For Mon. Cover
                        // one of their days to repay."; with no transferTo and iOwe false only the
                        // day part remains.
                        val line = buildString {
                            iou.day?.let { append("For $it. ") }
                            // When transferTo is set, the repay hint is skipped because the elvis
                            // branch never runs.
                            iou.transferTo?.let { append("Asked to pass it on to $it.") }
                                ?: if (iou.iOwe) append("Cover one of their days to repay.") else Unit
                        }
                        RequestRow(
                            title = if (iou.iOwe) "You owe ${iou.who}" else "${iou.who} owes you",
                            detail = line,
                        ) {
                            CleaningScreenIouButtons(iou, store, cs, choiceState) { w, b -> act(w, b) }
                        }
                    }
                }
            }

            // ── Groups ──
            if (cs.groups.isNotEmpty()) {
                SectionTitle("Groups")
                cs.groups.forEach { g ->
                    key(g.id) {
                        // Groups the member belongs to get the blue tint, matching the tint on the
                        // member's own days.
                        GlassCard(
                            Modifier.fillMaxWidth(),
                            tint = if (g.mine) colors.blue.copy(alpha = 0.10f) else null,
                            radius = 20.dp,
                        ) {
                            GroupHeader(g, colors)
                        }
                    }
                }
            }

            // Admins see a hint to use the web page, since no group or schedule settings are
            // editable here.
            if (cs.isAdmin) {
                Text(
                    "Groups, cleaning days and how the floor cleans are set on the web " +
                        "page: Admin → Cleaning team.",
                    color = colors.secondary,
                    fontSize = 12.sp,
                )
            }
        }
    }

    // The dialog exists only while a Choice is set; confirmButton is empty because each option
    // acts as its own button.
    choice?.let { c ->
        AlertDialog(
            onDismissRequest = { choice = null },
            confirmButton = {},
            title = { Text(c.title) },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    c.message?.let {
                        Text(
                            it,
                            color = colors.secondary,
                            fontSize = 14.sp,
                            lineHeight = 19.sp,
                            modifier = Modifier.padding(bottom = 8.dp),
                        )
                    }
                    // Options are value-to-label pairs and key uses the value, so values must be
                    // unique within one Choice; the "anyone" option uses an empty value.
                    c.options.forEach { (value, label) ->
                        key(value) {
                            PersonChoice(label) {
                                // Clearing first matters: if pick opens a follow-up Choice,
                                // clearing afterwards would close that new dialog at once.
                                choice = null
                                c.pick(value)
                            }
                        }
                    }
                }
            },
            dismissButton = { TextButton(onClick = { choice = null }) { with(CleaningScreenCancelLabel(colors)) { invoke() } } },
        )
    }
}

/** Summary card: the cleaning mode, your next day, your group, what you owe and are
 *  owed, and who may see those numbers. */
@Composable
private fun MeCard(cs: CleaningState, onTotals: (String) -> Unit) {
    val colors = Laundry.colors
    // The next day is the first day marked mine in the schedule's own list order.
    val next = cs.schedule.firstOrNull { it.mine }
    GlassCard(
        Modifier.fillMaxWidth(),
        tint = colors.blue.copy(alpha = 0.10f),
        radius = 22.dp,
        padding = 16.dp,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                cs.modeName,
                color = colors.secondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                if (next != null) {
                    // e.g. thisWeek true, label "Tuesday", myArea "Kitchen" shows "This week:
                    // Tuesday, Kitchen"; a null myArea drops the comma part.
                    val whenS = if (next.thisWeek) "This week" else "Next"
                    "$whenS: ${next.label}${next.myArea?.let { ", $it" } ?: ""}"
                } else "Nothing coming up for you",
                color = colors.ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                CleaningTexts.groupLine(cs),
                color = colors.secondary,
                fontSize = 14.sp,
            )

            // The totals, chips and cap warning appear only when the state has a me entry.
            cs.me?.let { me ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Amber marks a member at the cap on owed favours.
                    Tag("You owe ${me.owe}", if (me.atCap) colors.amber else colors.secondary)
                    // Turns the good colour as soon as one favour is owed to the member.
                    Tag("Owed to you ${me.owed}", if (me.owed > 0) colors.good else colors.secondary)
                }
                Text("Who sees these numbers", color = colors.secondary, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The first value in each pair is sent to the store and the second is the
                    // label shown.
                    listOf("admins" to "Admins", "members" to "Everyone", "me" to "Only me")
                        .forEach { (value, label) ->
                            key(value) {
                                ChoiceChip(
                                    label,
                                    me.totals == value,
                                    "Who sees these numbers: $label",
                                    Modifier.weight(1f),
                                    onClick = { if (me.totals != value) onTotals(value) },
                                )
                            }
                        }
                }
                if (me.atCap) {
                    // The warning uses cs.cap for the number, not me.owe.
                    Text(
                        "You owe ${cs.cap} favours. Cover for someone before asking for another cover.",
                        color = colors.amber,
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }
}

/**
 * Card with a bold title, a detail line shown only when it is not empty, and the caller's buttons
 * in a horizontally scrolling row, so many buttons scroll instead of wrapping.
 */
@Composable
private fun RequestRow(
    title: String,
    detail: String,
    buttons: @Composable () -> Unit,
) {
    val colors = Laundry.colors
    GlassCard(Modifier.fillMaxWidth(), radius = 20.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            if (detail.isNotEmpty()) {
                Text(detail, color = colors.secondary, fontSize = 13.sp, lineHeight = 18.sp)
            }
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { buttons() }
        }
    }
}

/** One cleaning day: who cleans it and the actions the member can take on it. */
@Composable
private fun DayCard(
    store: AppStore,
    cs: CleaningState,
    day: CleaningState.Day,
    onChoice: (Choice) -> Unit,
    act: (String, Map<String, Any?>) -> Unit,
) {
    val colors = Laundry.colors
    // Swap and cover actions are offered only on the member's own days that are not already covers
    // for someone else.
    val mineNow = day.mine && day.coveringFor == null

    GlassCard(
        Modifier.fillMaxWidth(),
        tint = if (day.mine) colors.blue.copy(alpha = 0.10f) else null,
        radius = 20.dp,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(day.label, color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                if (day.thisWeek) Tag("This week", if (day.mine) colors.blue else colors.secondary)
            }
            // The meLine is shown only when CleaningTexts returns text for the day.
            Text(CleaningTexts.who(cs, day), color = colors.secondary, fontSize = 13.sp)
            CleaningTexts.meLine(day).takeIf { it.isNotEmpty() }?.let {
                Text(it, color = colors.blue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            // Outside "together" mode, list the day's people and whom each one covers.
            if (cs.mode != "together" && day.people.isNotEmpty()) {
                Text(
                    day.people.joinToString(", ") { p ->
                        p.name + (p.covering?.let { " (for $it)" } ?: "")
                    },
                    color = colors.secondary,
                    fontSize = 12.sp,
                )
            }

            // Candidates for swaps are people in a group other than the member's; people without a
            // group never qualify, and with no me entry every grouped person counts.
            val neighbours = cs.people.filter { it.group != null && it.group != cs.me?.group }

            Row(
                Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each button also needs its action name in cs.actions, so the state decides which
                // actions the member may use.
                if (mineNow && "cover" in cs.actions) {
                    OutlinePillButton("Find a cover", {
                        // People already on this day are left out by name, not by uid.
                        val already = day.people.map { it.name }.toSet()
                        onChoice(
                            Choice(
                                title = "Find a cover for ${day.label}",
                                message = "Whoever covers you, you owe them one.",
                                options = listOf("" to "Anyone: put it on the swap board") +
                                    cs.people.filter { it.name !in already }.map { it.uid to it.name },
                                pick = { who ->
                                    act("request", buildMap<String, Any> {
                                        put("kind", "cover")
                                        put("day", day.day)
                                        if (who.isNotEmpty()) put("to", who)
                                    })
                                },
                            )
                        )
                    }, enabled = !store.isBusy)
                }
                // Swapping days is a two-step choice: first a person, then one of their group's
                // days.
                if (mineNow && "exchange" in cs.actions) {
                    OutlinePillButton("Swap days", {
                        // With no candidates the member gets a message instead of an empty dialog.
                        if (neighbours.isEmpty()) {
                            store.show("There's nobody in another group to swap with.", true)
                        } else {
                            onChoice(
                                Choice(
                                    title = "Swap with whom?",
                                    message = null,
                                    options = neighbours.map {
                                        // Labels read "Name (Group)", with empty parentheses when
                                        // the group lookup finds nothing.
                                        it.uid to "${it.name} (${cs.group(it.group)?.name ?: ""})"
                                    },
                                    pick = { to ->
                                        val theirGroup = cs.people.firstOrNull { it.uid == to }?.group
                                        val theirDays = cs.schedule.filter {
                                            // A day counts as theirs only when its first group
                                            // matches their group, and the current day is left
                                            // out.
                                            it.groups.firstOrNull()?.id == theirGroup && it.day != day.day
                                        }
                                        if (theirDays.isEmpty()) {
                                            store.show("Their group has no day coming up.", true)
                                        } else {
                                            // This opens the second dialog from inside pick, which
                                            // works because the first choice was already cleared.
                                            onChoice(
                                                Choice(
                                                    title = "Which of their days do you take?",
                                                    message = "You clean that day for them, they clean ${day.label} for you.",
                                                    options = theirDays.map { it.day to it.label },
                                                    pick = { day2 ->
                                                        act("request", mapOf(
                                                            "kind" to "exchange",
                                                            "day" to day.day,
                                                            "to" to to,
                                                            "day2" to day2,
                                                        ))
                                                    },
                                                )
                                            )
                                        }
                                    },
                                )
                            )
                        }
                    }, enabled = !store.isBusy)
                }
                // Swapping areas needs only a person, with no second day.
                if (mineNow && "aswap" in cs.actions) {
                    OutlinePillButton("Swap areas", {
                        if (neighbours.isEmpty()) {
                            store.show("There's nobody in another group to swap with.", true)
                        } else {
                            onChoice(
                                Choice(
                                    title = "Swap areas on ${day.label}",
                                    message = "You clean their area, they clean yours. Nobody owes anything.",
                                    options = neighbours.map {
                                        // Labels show the other person's area instead of their
                                        // group name, since areas are what get swapped.
                                        it.uid to "${it.name} (${cs.group(it.group)?.area ?: ""})"
                                    },
                                    pick = { to ->
                                        act("request", mapOf(
                                            "kind" to "aswap",
                                            "day" to day.day,
                                            "to" to to,
                                        ))
                                    },
                                )
                            )
                        }
                    }, enabled = !store.isBusy)
                }
                // Group swaps also need the member to belong to a group.
                if (mineNow && cs.me?.group != null && "gswap" in cs.actions) {
                    OutlinePillButton("Swap with another group", {
                        val others = cs.groups.filter { !it.mine }
                        if (others.isEmpty()) {
                            store.show("There's no other group.", true)
                        } else {
                            onChoice(
                                Choice(
                                    title = "Swap with which group?",
                                    message = null,
                                    options = others.map { it.id.toString() to it.name },
                                    pick = { gid ->
                                        val g = gid.toInt()
                                        if (cs.mode != "rotate") {
                                            act("request", mapOf(
                                                "kind" to "gswap", "day" to day.day, "toGroup" to g,
                                            ))
                                        } else {
                                            val theirDays = cs.schedule.filter {
                                                // Unlike the person swap, the current day is not
                                                // excluded here.
                                                it.groups.firstOrNull()?.id == g
                                            }
                                            if (theirDays.isEmpty()) {
                                                store.show("That group has no day coming up.", true)
                                            } else {
                                                onChoice(
                                                    Choice(
                                                        title = "Which of their days does your group take?",
                                                        message = null,
                                                        options = theirDays.map { it.day to it.label },
                                                        pick = { day2 ->
                                                            act("request", mapOf(
                                                                "kind" to "gswap",
                                                                "day" to day.day,
                                                                "toGroup" to g,
                                                                "day2" to day2,
                                                            ))
                                                        },
                                                    )
                                                )
                                            }
                                        }
                                    },
                                )
                            )
                        }
                    }, enabled = !store.isBusy)
                }
                // The same button sets and clears an excuse: "on" is the opposite of the current
                // state. Once a day is excused, the button still shows even when mineNow is false.
                if ("excuse" in cs.actions && (mineNow || day.excused)) {
                    OutlinePillButton(
                        if (day.excused) "I can come after all" else "I can't come",
                        { act("excuse", mapOf("day" to day.day, "on" to !day.excused)) },
                        enabled = !store.isBusy,
                    )
                }
            }
        }
    }
}
