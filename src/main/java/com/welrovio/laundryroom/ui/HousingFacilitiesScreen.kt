/*
 * The Housing staff's view of the floors' facilities: each floor with its kitchens and laundry
 * rooms, every machine or appliance with its status and upkeep tasks, the problems reported and
 * how long they have been open, and, for staff who may see it, the laundry usage.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.HfFacility
import com.welrovio.laundryroom.data.HfUsage
import com.welrovio.laundryroom.data.HousingFacilities
import com.welrovio.laundryroom.data.tr
import com.welrovio.laundryroom.store.AppStore

@Composable
fun HousingFacilitiesScreen(store: AppStore, onBack: () -> Unit) {
    val c = Laundry.colors
    var data by remember { mutableStateOf<HousingFacilities?>(null) }
    var loaded by remember { mutableStateOf(false) }
    var rev by remember { mutableIntStateOf(0) }
    LaunchedEffect(rev) {
        data = store.fetchJson("/api/housing/facilities")?.let(HousingFacilities::from)
        loaded = true
    }
    FloorPageColumn(store, onRefresh = { rev++ }) {
        BackRow("Housing", onBack)
        ScreenTitle("Facilities")
        val d = data
        when {
            !loaded -> Text("Loading…", color = c.secondary, fontSize = 15.sp)
            d == null -> Text("You can't see the facilities.", color = c.secondary, fontSize = 15.sp)
            else -> {
                RawText(listOfNotNull(d.floorLabel, d.now.ifEmpty { null }).joinToString(" · "), color = c.secondary, fontSize = 13.sp)
                d.floors.forEach { floor ->
                    key(floor.code) {
                        SectionTitle(floor.label)
                        floor.facilities.forEach { f -> key(f.id) { FacilityCard(f) } }
                        if (floor.facilities.isEmpty()) Text("No facilities on this floor.", color = c.secondary, fontSize = 14.sp)
                    }
                }
                d.usage?.takeIf { d.canUsage }?.let { u -> Section("Laundry use") { UsageContent(u) } }
                d.housing?.let { v ->
                    Text(
                        "${tr("Seen by Housing")} ${v.views} × · ${tr("exported")} ${v.exports} ×" + (v.last?.let { " · $it" } ?: ""),
                        color = c.secondary, fontSize = 12.sp,
                    )
                }
                if (d.privacy.isNotEmpty()) RawText(d.privacy, color = c.secondary, fontSize = 12.sp, lineHeight = 16.sp)
            }
        }
    }
}

/** The colour of a tone: good, warn or bad. */
@Composable
private fun toneColor(tone: String): Color {
    val c = Laundry.colors
    return when (tone) {
        "good" -> c.good
        "warn" -> c.amber
        "bad" -> c.red
        else -> c.secondary
    }
}

/** One facility: its machines or appliances with their status and tasks, then its open problems. */
@Composable
private fun FacilityCard(f: HfFacility) {
    val c = Laundry.colors
    GlassCard(Modifier.fillMaxWidth(), spacing = 8.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RawText(f.name, Modifier.weight(1f), color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Tag(if (f.problems.isEmpty()) "OK" else "${f.problems.size} ${tr(if (f.problems.size == 1) "problem" else "problems")}", toneColor(f.tone))
        }
        f.items.forEach { item ->
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RawText("${item.emoji} ${item.name}".trim(), Modifier.weight(1f), color = c.ink, fontSize = 14.sp)
                    RawText(tr(item.status.label) + (item.status.since?.let { " · $it" } ?: ""), color = toneColor(item.status.tone), fontSize = 13.sp)
                }
                item.note?.let { RawText(it, color = c.secondary, fontSize = 12.sp) }
                item.tasks.forEach { t ->
                    RawText(
                        listOfNotNull("${t.emoji.orEmpty()} ${t.name}".trim(), tr(t.label), t.last).joinToString(" · "),
                        color = if (t.state == "due" || t.state == "late") c.amber else c.secondary, fontSize = 12.sp,
                    )
                }
            }
        }
        f.problems.forEach { p ->
            key(p.id) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    RawText("${p.emoji} ${p.title}", color = c.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    RawText(
                        listOfNotNull(p.where, p.stage.ifEmpty { null }, p.reported.ifEmpty { null }, "${p.days} ${tr("days open")}").joinToString(" · "),
                        color = c.secondary, fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/** The laundry's use over the last days: loads and hours, a line a day, the machines and the busiest times. */
@Composable
private fun ColumnScope.UsageContent(u: HfUsage) {
    val c = Laundry.colors
    RawText(
        "${u.loads} ${tr("loads")} · ${"%.1f".format(u.hoursInUse)} h ${tr("in use")} · ${"%.1f".format(u.outOfOrderHours)} h ${tr("out of order")}",
        color = c.ink, fontSize = 14.sp,
    )
    u.perDay.filter { it.recorded }.forEach { day ->
        RawText("${day.label}: ${day.total} · ${"%.1f".format(day.hoursInUse)} h", color = c.secondary, fontSize = 13.sp)
    }
    u.machines.forEach { m ->
        RawText("${m.name}: ${m.loads} · ${"%.1f".format(m.hoursInUse)} h", color = c.secondary, fontSize = 13.sp)
    }
    if (u.busiest.isNotEmpty()) RawText("${tr("Busiest")}: ${u.busiest.joinToString(", ")}", color = c.secondary, fontSize = 13.sp)
    // People counts are only shown from the server's minimum up, so nobody can be picked out.
    listOfNotNull(u.peopleWeek?.takeIf { it >= u.peopleMin }?.let { "$it ${tr("people this week")}" },
        u.peopleMonth?.takeIf { it >= u.peopleMin }?.let { "$it ${tr("people this month")}" })
        .forEach { RawText(it, color = c.secondary, fontSize = 13.sp) }
}
