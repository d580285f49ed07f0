/*
 * Shows laundry usage for a chosen window from an AppStore. UsagePane starts a load once when it
 * first enters composition, offers one chip per window length in UsageTexts.RANGES, and then shows
 * either a missing-log notice, an error, a spinner, or the report. UsageContent lays the report
 * out as a data-age line, a day-by-hour heatmap, paired total cards, notes, a per-day list and
 * per-machine bars. HeatSection keeps the label of the last tapped cell in local state, which
 * resets whenever the heat data changes. heatColor maps one hourly value to a cell shade, DayRow
 * draws one day's hourly bars, and Line is the divider between list entries.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.Heat
import com.welrovio.laundryroom.data.UsageDay
import com.welrovio.laundryroom.data.UsageReport
import com.welrovio.laundryroom.data.UsageTexts
import com.welrovio.laundryroom.store.AppStore
import kotlin.math.max
import kotlin.ranges.coerceAtMost

@Composable
fun UsagePane(store: AppStore) {
    val c = Laundry.colors
    // Fetch on open.
    LaunchedEffect(Unit) { store.loadUsage() }
    // Copying the report into a local val lets the when below smart-cast it to non-null for
    // UsageContent in the else branch.
    val usage = store.usage

    Column(
        modifier = Modifier, verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        // ── Window selector ──
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The chip highlight comes from store.usageDays, not from the tap itself, so it
            // follows whatever window the store last recorded; the click hands loadUsage(days) to
            // store.launch.
            UsageTexts.RANGES.forEach { days ->
                ChoiceChip(
                    label = "$days days",
                    selected = store.usageDays == days,
                    contentDescription = "Last $days days",
                    modifier = Modifier.width(92.dp),
                    onClick = { store.launch { store.loadUsage(days) } }
                )
            }
        }

        when {
            // Branch order matters: a missing log wins even if a report exists, and an error shows
            // only when there is no report, so an older report stays visible over a later error.
            store.usageMissing -> Text(
                "The server doesn't keep a usage log yet. Update it, then come back.",
                color = c.secondary, fontSize = 14.sp
            )
            // usageError belongs to another object and can't be smart-cast, so the elvis supplies
            // a non-null String even though the condition already checked it.
            usage == null && store.usageError != null -> Text(
                store.usageError ?: "", color = c.red, fontSize = 14.sp
            )
            usage == null -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            else -> UsageContent(usage)
        }
    }
}

/**
 * Its children are emitted straight into the caller's Column, so each section gets that Column's
 * 18dp spacing.
 */
@Composable
private fun UsageContent(report: UsageReport) {
    val c = Laundry.colors

    // A line on how old the data is.
    Text(UsageTexts.sinceLine(report), color = c.secondary, fontSize = 13.sp, lineHeight = 17.sp,
        modifier = Modifier.padding(horizontal = 12.dp))

    // ── Heatmap ──
    HeatSection(report.heat)

    // ── Whole-window totals, two per row ──
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The totals are split into rows of two; with five totals the rows hold 2, 2 and 1 cards,
        // and the lone card's weight(1f) stretches it across the whole row.
        UsageTexts.totals(report).chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each total destructures into a large headline value and a small caption beneath
                // it.
                pair.forEach { (big, small) ->
                    GlassCard(modifier = Modifier.weight(1f), radius = 18.dp, padding = 14.dp) {
                        Text(big, color = c.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        Text(small, color = c.secondary, fontSize = 13.sp, lineHeight = 16.sp)
                    }
                }
            }
        }
    }

    // ── Notes ──
    if (report.notes.isNotEmpty()) {
        Section {
            // A divider goes before every entry except the first, so dividers only sit between
            // entries; the day and machine lists follow the same pattern.
            report.notes.forEachIndexed { i, note ->
                if (i > 0) Line()
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Text(note.text, modifier = Modifier.weight(1f), color = c.ink, fontSize = 15.sp, lineHeight = 20.sp)
                    // The warn flag picks both the tag text and its colour: amber "Check" or blue
                    // "Note".
                    Tag(if (note.warn) "Check" else "Note", if (note.warn) c.amber else c.blue)
                }
            }
        }
    }

    // ── Day by day ──
    Section(title = "Day by day") {
        report.list.forEachIndexed { i, d ->
            if (i > 0) Line()
            // The heat data is passed along because it supplies the hour window that DayRow's bars
            // span.
            DayRow(d, report.heat)
        }
    }

    // ── Per machine ──
    Section(title = "Machines") {
        // The busiest machine's load count, never below 1, so the division below can't divide by
        // zero; with loads 12, 6 and 0 the bars fill 1.0, 0.5 and 0 of the width, and with no
        // machines or all zero loads the bars stay empty.
        val peak = maxOf(1, report.machines.maxOfOrNull { it.loads } ?: 1)
        report.machines.forEachIndexed { i, m ->
            if (i > 0) Line()
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(m.name, color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    Text(UsageTexts.plural(m.loads, "load"), color = c.secondary, fontSize = 14.sp)
                }
                // Bar = loads relative to the busiest machine.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(c.steel.copy(alpha = 0.2f))
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(m.loads.toFloat() / peak)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(4.dp))
                            .background(c.blue)
                    )
                }
                Text(UsageTexts.machineLine(m), color = c.secondary, fontSize = 13.sp, lineHeight = 17.sp)
            }
        }
    }
}

// ── Heatmap: days down, hours across, darker = busier ──
@Composable
private fun HeatSection(heat: Heat) {
    val c = Laundry.colors
    // Label of the last tapped cell.
    var lastTapped by remember(heat) { mutableStateOf<String?>(null) }

    // The footnote is a parameter of Section, so it still shows when the body returns early below.
    Section(title = "Busy times", footnote = UsageTexts.predictLine(heat)) {
        // return@Section leaves only this lambda; with zero hours the grid would have no cells, so
        // a message shows instead.
        if (!heat.hasData || heat.hourCount == 0) {
            Text("Not enough days recorded yet. The map fills in as people use the machines.",
                color = c.secondary, fontSize = 14.sp)
            return@Section
        }

        val n = heat.hourCount
        // Only every axis-th hour gets a label.
        val axis = UsageTexts.axisStep(n)

        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Hour axis; the spacer matches the day-name column.
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                // This 34dp spacer matches the width of the day-name text in each row below, so
                // the hour labels line up with their cells.
                Box(modifier = Modifier.width(34.dp))
                repeat(n) { i ->
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // With heat.from = 6 and a step of 3, the labels read 6, 9, 12 and so on,
                        // while the other columns stay blank.
                        if (i % axis == 0) {
                            // Without wrapping and with visible overflow, a label can spill into
                            // the blank label boxes beside it instead of being clipped by its
                            // narrow cell.
                            Text(
                                text = (heat.from + i).toString(),
                                color = c.secondary,
                                fontSize = 10.sp,
                                // One line, however narrow the cell.
                                overflow = TextOverflow.Visible,
                                softWrap = false,
                                maxLines = 1
                            )
                        }
                    }
                }
            }

            heat.days.forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(row.day, color = c.secondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(34.dp))
                    repeat(n) { i ->
                        val hour = heat.from + i
                        // hours is indexed by the offset from heat.from, unlike UsageDay.busy in
                        // DayRow, which is indexed by the hour itself; a null list marks the whole
                        // day as unrecorded.
                        val v = row.hours?.get(i)          // null = not recorded that day
                        // The same text is the cell's accessibility description and the message
                        // shown after a tap.
                        val desc = UsageTexts.cellLabel(row.day, hour, v, row.samples)
                        val shade = heatColor(v)
                        // A tap stores desc in lastTapped, which the text under the grid shows.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(22.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(shade)
                                .clickable(role = Role.Button, onClick = { lastTapped = desc })
                                .semantics { contentDescription = desc }
                        )
                    }
                }
            }
        }

        // The last tapped cell, or a hint.
        val what = lastTapped
        Text(
            what ?: "Tap a square for the exact number.",
            color = if (what == null) c.secondary else c.ink,
            fontSize = 13.sp, lineHeight = 17.sp
        )
    }
}

@Composable
private fun heatColor(v: Int?): Color {
    val c = Laundry.colors
    // Unrecorded hours are faintest, recorded idle hours are slightly stronger grey, and busy
    // hours are blue.
    return when {
        v == null -> c.steel.copy(alpha = 0.10f)         // not recorded
        v <= 0 -> c.steel.copy(alpha = 0.20f)             // recorded, idle
        else -> {
            // Values are capped at 100, so v = 50 gives alpha 0.16 + 0.42 = 0.58, v = 150 gives
            // 1.0, and v = 1 gives about 0.17.
            val t = v.coerceAtMost(100) / 100f
            // Visible floor so even the quietest recorded hour isn't invisible.
            c.blue.copy(alpha = 0.16f + 0.84f * t)
        }
    }
}

// ── One day: hourly bars plus its summary line ──
@Composable
private fun DayRow(d: UsageDay, heat: Heat) {
    val c = Laundry.colors
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(d.label, color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // A day without loads gets the neutral colour.
            Tag(UsageTexts.dayTag(d), if (d.total > 0) c.blue else c.secondary)
        }

        // Bars are drawn only for recorded days and a non-empty hour window; other days show just
        // the label and the summary line.
        if (d.recorded && heat.hourCount > 0) {
            // One bar per hour, in order.
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Bottom,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(26.dp)
                    .semantics {
                        // One spoken line for the whole strip.
                        contentDescription =
                            d.label + ", each hour from " + heat.from + ":00 to " + heat.to + ":00"
                    }
            ) {
                // heat.to is exclusive, so from 6 to 22 draws 16 bars for hours 6 through 21; a
                // missing entry in busy counts as 0 and leaves only the grey track.
                for (i in heat.from until heat.to) {
                    val v = d.busy.getOrNull(i) ?: 0
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(3.dp))
                            .background(c.steel.copy(alpha = 0.18f)),
                        contentAlignment = Alignment.BottomCenter
                    ) {
                        // The fill height is v/100 with a floor of 0.08, so v = 3 still shows a
                        // sliver and v = 50 fills half the track.
                        if (v > 0) Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .fillMaxHeight(max(0.08f, v / 100f))
                                .background(c.blue)
                        )
                    }
                }
            }
        }

        Text(UsageTexts.dayLine(d), color = c.secondary, fontSize = 13.sp, lineHeight = 17.sp)
    }
}

@Composable
private fun Line() {
    // A 1dp full-width rule in faint steel.
    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Laundry.colors.steel.copy(alpha = 0.25f)))
}
