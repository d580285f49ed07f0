/*
 * Shows the building's surroundings: transit stops with departures, notices and bike share.
 * SurroundingSheet only hosts SurroundingScreen in a bottom sheet. The screen reloads the data
 * through the store every 30 seconds while it stays composed, then picks loading, error, empty or
 * list from the store's surrounding, surroundingError and surroundingMissing. SurroundingList lays
 * the data out as one lazy list of headings and cards, and StopCard, BikeCard and AlertCard draw
 * each entry. Scrolling to a deep-linked stop depends on the list placing its items in a fixed
 * order.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

import com.welrovio.laundryroom.data.Surrounding
import com.welrovio.laundryroom.store.AppStore

/**
 * The building's surroundings as a sheet (the observers' way in): transit stops with their
 * departures, notices and bike share. Loads on open and again every 30 s while it is open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SurroundingSheet(store: AppStore, onDismiss: () -> Unit) {
    // Skipping the partially expanded state makes the sheet open at full height; swiping it away
    // or tapping outside calls onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Laundry.colors.pane,
    ) {
        SurroundingScreen(store)
    }
}

/** The Surrounding tab, and the sheet's body. */
@Composable
fun SurroundingScreen(store: AppStore) {
    val colors = Laundry.colors
    // Keyed on Unit, so one polling loop starts when the screen enters composition and is
    // cancelled at its delay when the screen or sheet leaves.
    LaunchedEffect(Unit) {
        while (true) {
            // The first load runs at once, and each 30 s wait starts only after the previous call
            // returns.
            store.loadSurrounding()
            delay(30_000)
        }
    }
    Column {
        Text(
            "Surrounding",
            color = colors.ink,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 18.dp).semantics { heading() },
        )
        val data = store.surrounding
        val error = store.surroundingError
        // Order matters. Data whose on flag is false still loses to an error, so a switched-off
        // payload plus a failed reload shows the retry card rather than the empty note.
        when {
            // An error after an earlier load keeps the old data on screen, with the error on top.
            data != null && data.on -> SurroundingList(store, data, error)
            error != null -> Column(
                Modifier.fillMaxWidth().padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Note(error, highlight = true)
                // The click handler is not a coroutine, so the retry goes through store.launch; it
                // loads once and leaves the polling loop alone.
                OutlinePillButton("Try again", onClick = { store.launch { store.loadSurrounding() } })
            }
            // Reached when the loaded data is switched off, or the store marked it missing, with
            // no error to show.
            data != null || store.surroundingMissing -> Column(Modifier.padding(18.dp)) {
                Note("There is nothing to show around the building right now.")
            }
            else -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                // Shown only before the first result, when there is no data, no error and nothing
                // marked missing.
                CircularProgressIndicator(color = colors.blue)
            }
        }
    }
}

/** The list: stops, notices (the user's own first), bikes, then the freshness line. */
@Composable
private fun SurroundingList(store: AppStore, data: Surrounding, error: String?) {
    val colors = Laundry.colors
    val transit = data.transit
    val alerts = data.alerts
    // A bike block with its on flag off is treated as absent, so the whole Bikes section is
    // skipped.
    val bikes = data.bikes?.takeIf { it.on }
    // Kept as List<Any>, and the stop key lambda casts each entry back to Surrounding.Stop.
    val stops: List<Any> = transit?.stops.orEmpty()
    val operators: List<Any> = bikes?.operators.orEmpty()
    val mine = alerts?.mine.orEmpty()
    val rest = alerts?.rest.orEmpty()
    // True when transit exists but is not ready or is stale; it adds one note item above the
    // stops, which firstStop must count.
    val transitNote = transit != null && (!transit.ready || transit.stale)
    // 12 departures a stop when on, else 3.
    val showAll = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // A requested stop (deep link) is scrolled to once the stops are in. Its index counts the
    // items placed before the stops below.
    val wanted = store.surroundingStop
    // Counts the error note, the Departures heading and the transit note. With an error and stale
    // transit it is 3, so the third stop (i = 2) is item 5.
    val firstStop = (if (error != null) 1 else 0) + 1 + (if (transitNote) 1 else 0)
    // Re-runs when the requested stop changes or the stop count changes, so a reload with the same
    // count does not scroll the user back again.
    LaunchedEffect(wanted, stops.size) {
        // The request matches a stop by its key or by its display name, and the first match wins.
        val i = transit?.stops.orEmpty().indexOfFirst { it.key == wanted || it.name == wanted }
        if (wanted != null && i >= 0) listState.animateScrollToItem(firstStop + i)
    }

    LazyColumn(
        state = listState,
        contentPadding = PaddingValues(start = 18.dp, end = 18.dp, top = 8.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The error note is the list's first item, which is why firstStop starts by adding 1 for
        // it.
        if (error != null) item { Note(error, highlight = true) }
        if (transit != null) {
            item { SubHeading("Departures") }
            if (transitNote) item { TransitNoteItem(transit) }
            // The "stop:" prefix keeps these keys apart from the notice and bike keys, since all
            // items share one LazyColumn and its keys must be unique.
            items(
                stops.size,
                key = ItemsKeyLambda({ _, s -> "stop:" + (s as Surrounding.Stop).key }, stops),
                contentType = ItemsTypeLambda(stops),
            ) { StopCardItem(stops, showAll, it) }
            // The toggle appears only when some stop has more than 3 departures, and it changes
            // the limit for every stop at once.
            if (transit.stops.any { it.deps.size > 3 }) item {
                OutlinePillButton(
                    if (showAll.value) "Show fewer departures" else "Show more departures",
                    onClick = { showAll.value = !showAll.value },
                )
            }
        }
        if (alerts != null) {
            item { SubHeading("Notices") }
            // The note item stands in for the notices when the full list is empty.
            if (alerts.list.isEmpty()) item { AlertsNoteItem(alerts) }
            // The "mine:" and "rest:" prefixes keep keys unique even if the same notice id appears
            // in both groups.
            items(
                mine.size,
                key = AlertKeyLambda({ _, a -> "mine:" + a.id }, mine)::invoke,
                contentType = AlertTypeLambda(mine)::invoke,
            ) { AlertContentLambda(mine).invoke(this, it) }
            // The second heading only separates the two groups, so it appears only when both have
            // notices.
            if (mine.isNotEmpty() && rest.isNotEmpty()) item { RestSubHeadingItem(alerts) }
            items(
                rest.size,
                key = AlertKeyLambda({ _, a -> "rest:" + a.id }, rest)::invoke,
                contentType = AlertTypeLambda(rest)::invoke,
            ) { AlertContentLambda(rest).invoke(this, it) }
        }
        if (bikes != null) {
            item { SubHeading("Bikes") }
            items(
                operators.size,
                key = ItemsKeyLambda({ _, o -> "bike:" + (o as Surrounding.Operator).name }, operators),
                contentType = ItemsTypeLambda(operators),
            ) { BikeCardItem(operators, bikes, it) }
        }
        // The optional scooter note sits after the bikes and before the freshness line.
        data.scooterNote?.let { item { Note(it) } }
        // Always the last item, whichever sections are present.
        item { SurroundingUpdatesItem(transit, alerts, bikes, colors, data) }
    }
}

/** A short note line between the cards; [highlight] draws it in amber. */
@Composable
internal fun Note(text: String, highlight: Boolean = false) {
    val colors = Laundry.colors
    Text(
        text,
        color = if (highlight) colors.amber else colors.secondary,
        fontSize = 13.sp,
        lineHeight = 18.sp,
    )
}

/** One stop: its name and notices, then up to [limit] departures, or the stop's error. */
@Composable
internal fun StopCard(stop: Surrounding.Stop, limit: Int) {
    val colors = Laundry.colors
    GlassCard(Modifier.fillMaxWidth()) {
        RawText(stop.name, color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // Each stop notice shows its title in amber, with its text below only when the text is not
        // empty.
        stop.alerts.forEach { a ->
            RawText(
                a.title,
                color = colors.amber,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 4.dp),
            )
            if (a.text.isNotEmpty()) RawText(a.text, color = colors.secondary, fontSize = 12.sp)
        }
        val error = stop.error
        // A stop error replaces the departures entirely. An empty list gets the placeholder, and
        // otherwise at most limit rows are drawn.
        when {
            error != null -> Text(error, color = colors.red, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
            stop.deps.isEmpty() -> Text(
                "No departures right now.",
                color = colors.secondary,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
            else -> stop.deps.take(limit).forEach { DepartureRow(it) }
        }
    }
}

/** Line, destination and details on the left; minutes to go and clock time on the right. */
@Composable
private fun DepartureRow(dep: Surrounding.Departure) {
    val colors = Laundry.colors
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Tag(dep.line, colors.blue)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            dep.to?.let { RawText(it, color = colors.ink, fontSize = 14.sp, maxLines = 1) }
            dep.extra?.let {
                // The extra line turns red when the departure is canceled or its delay is 1 or
                // more.
                Text(
                    it,
                    color = if (dep.canceled || dep.delay >= 1) colors.red else colors.secondary,
                    fontSize = 12.sp,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            Text(
                dep.whenText,
                color = if (dep.canceled) colors.red else colors.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            // A canceled departure shows only the red whenText, with no clock time under it.
            if (!dep.canceled) RawText(dep.at, color = colors.secondary, fontSize = 12.sp)
        }
    }
}

/** One bike-share operator: its stations, or the nearest one when none is within [radius] metres. */
@Composable
internal fun BikeCard(op: Surrounding.Operator, radius: Int?) {
    val colors = Laundry.colors
    GlassCard(Modifier.fillMaxWidth()) {
        RawText(op.name, color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        val error = op.error
        // An operator error wins over its stations. With no stations the card shows the radius
        // message and then the nearest station if one is known.
        when {
            error != null -> Text(error, color = colors.red, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
            op.stations.isEmpty() -> {
                Text(
                    if (radius != null) "No stations within $radius m." else "No stations nearby.",
                    color = colors.secondary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
                op.nearest?.let { p ->
                    val dist = Surrounding.distanceText(p.dist)?.let { " ($it)" }.orEmpty()
                    Text("Nearest: ${p.name}$dist", color = colors.secondary, fontSize = 13.sp)
                }
            }
            else -> op.stations.forEach { StationRow(it) }
        }
    }
}

/** Station name and distance; bikes and docks free, or "Closed". */
@Composable
private fun StationRow(st: Surrounding.BikeStation) {
    val colors = Laundry.colors
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            RawText(st.name, color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Surrounding.distanceText(st.dist)?.let { RawText(it, color = colors.secondary, fontSize = 12.sp) }
        }
        Spacer(Modifier.width(8.dp))
        // A closed station shows only the Closed tag, with no bike or dock counts.
        if (!st.open) {
            Tag("Closed", colors.secondary)
        } else {
            Column(horizontalAlignment = Alignment.End) {
                // Zero bikes is drawn in red, and a null count is left out rather than shown as 0.
                st.bikes?.let { Text("$it bikes", color = if (it > 0) colors.good else colors.red, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                st.docks?.let { Text("$it docks", color = colors.secondary, fontSize = 12.sp) }
            }
        }
    }
}

/**
 * One notice: label, title, period and text (the translation when the server sent one), and a
 * link when it has an https one.
 */
@Composable
internal fun AlertCard(alert: Surrounding.Alert) {
    val colors = Laundry.colors
    val uri = LocalUriHandler.current
    val translation = alert.translation
    GlassCard(Modifier.fillMaxWidth()) {
        // The label is red on the user's own notices and amber on the others.
        alert.label?.let { Tag(it, if (alert.mine) colors.red else colors.amber) }
        RawText(
            translation?.title ?: alert.title,
            color = colors.ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 4.dp),
        )
        alert.period?.let { Text(it, color = colors.secondary, fontSize = 12.sp) }
        // A title-only translation keeps the original text.
        val text = translation?.text?.takeIf { it.isNotEmpty() } ?: alert.text
        // When neither the translation nor the notice has text, the body line is left out.
        if (text.isNotEmpty()) {
            RawText(text, color = colors.ink, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 6.dp))
        }
        // The "Translated from" line appears only when the translation names its source language.
        translation?.fromName?.let {
            Text("Translated from $it", color = colors.secondary, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
        }
        alert.link?.let { url ->
            Spacer(Modifier.height(8.dp))
            // A failure to open the link is caught and dropped, so the tap does nothing instead of
            // crashing the sheet.
            OutlinePillButton("Read more", onClick = { runCatching { uri.openUri(url) } })
        }
    }
}
