/*
 * Shows a browsable wall of tips (hacks) held in AppStore, narrowed by category or facility chips,
 * and opens a bottom sheet for one hack. HacksScreen asks the store to load the list if it has
 * none, keeps the chosen filter and the open hack id as local state, and consumes a pending
 * deep-link id once the list exists. Tapping a tile sets that id, and HackDetail is shown until it
 * is dismissed. Hack.matches decides which hacks appear under the current filter, and FilterChip
 * and HackCard only draw.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.Hack
import com.welrovio.laundryroom.data.HackFilter
import com.welrovio.laundryroom.data.HacksList
import com.welrovio.laundryroom.store.AppStore

/** Pushed life hacks/tips page, pre-filtered by where you came from. */
@Composable
fun HacksScreen(
    store: AppStore,
    initial: HackFilter,
    onBack: () -> Unit,
    backLabel: String,
) {
    val colors = Laundry.colors
    // Keyed on initial, so navigating in with a different starting filter resets the selection,
    // while chip taps persist across recompositions with the same initial.
    var filter by remember(initial) { mutableStateOf<HackFilter>(initial) }
    // Holds an id rather than a Hack, so the sheet is re-resolved against the current list after a
    // reload.
    var openId by remember { mutableStateOf<Int?>(null) }

    // Keyed on Unit, so this runs once when the screen enters composition and only loads when
    // nothing is cached; pull-to-refresh goes through Refreshable instead.
    LaunchedEffect(Unit) { if (store.hacksList == null) store.loadHacks() }

    // Deep link: once the list is loaded, consume the pending hack id and open its detail
    // sheet if that hack is in the list.
    val pending = store.pendingHack
    val pendingList = store.hacksList
    // Keyed on both store values, so it reruns when either the pending id or the list arrives. The
    // id is cleared before the membership check, so an id missing from the list is dropped rather
    // than retried: pending 42 with no hack 42 clears it and opens nothing.
    LaunchedEffect(pending, pendingList) {
        val pendingId = store.pendingHack ?: return@LaunchedEffect
        val hacks = store.hacksList ?: return@LaunchedEffect
        store.pendingHack = null
        if (hacks.hacks.any { it.id == pendingId }) {
            openId = pendingId
        }
    }

    Refreshable(store, { store.loadHacks() }) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        BackRow(onBack = onBack, label = backLabel)

        val hacksList = store.hacksList
        // While the list is still loading, a facility title can come from the store's facility
        // list instead, giving e.g. "Laundry hacks"; anything unresolved falls back to "Life
        // hacks".
        val title = when (val f = filter) {
            HackFilter.All -> "Life hacks"
            is HackFilter.Category ->
                hacksList?.categories?.find { it.key == f.key }?.label
                    ?: "Life hacks"
            is HackFilter.Facility ->
                (hacksList?.facilities?.find { it.id == f.id }?.name
                    ?: store.state?.facilityList?.find { it.id == f.id }?.name)?.let { "$it hacks" }
                    ?: "Life hacks"
        }
        ScreenTitle(title)

        hacksList?.let { list ->
            // category + facility chips, scrollable row
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The All count is the total number of hacks, not a sum of the category counts.
                FilterChip("✨", "All", list.hacks.size, filter == HackFilter.All) {
                    filter = HackFilter.All
                }
                // Categories with a zero count get no chip, while every facility in the list gets
                // one regardless of its count.
                list.categories.filter { it.count > 0 }.forEach { c ->
                    key(c.key) {
                        // The chip counts as selected when the current filter equals a newly built
                        // filter for the same key.
                        FilterChip(c.icon, c.label, c.count, filter == HackFilter.Category(c.key)) {
                            filter = HackFilter.Category(c.key)
                        }
                    }
                }
                list.facilities.forEach { f ->
                    key(f.id) {
                        // Unrecognized facility type codes fall back to the house icon.
                        val icon = when (f.type) {
                            "LARM" -> "🧺"; "KITH" -> "🍳"; else -> "🏠"
                        }
                        FilterChip(icon, f.name, f.count, filter == HackFilter.Facility(f.id)) {
                            filter = HackFilter.Facility(f.id)
                        }
                    }
                }
            }

            // Chip counts are read from the list data rather than from this result.
            val shown = list.hacks.filter { it.matches(filter) }
            if (shown.isEmpty()) {
                Text(
                    "No hacks here yet. An admin can add them on the web page.",
                    color = colors.secondary, fontSize = 15.sp,
                    modifier = Modifier.padding(vertical = 24.dp),
                )
            }
            PosterWall(items = shown, key = { it.id }) { h, tile ->
                val cat = list.categories.find { it.key == h.category }
                val icon = h.icon ?: cat?.icon ?: "💡"
                // Under a facility filter every tile shares that facility, so the subtitle shows
                // the category instead; otherwise the facility name wins and the category is the
                // fallback.
                val sub = when (filter) {
                    is HackFilter.Facility -> cat?.label
                    else -> h.facilityName ?: cat?.label
                }
                PosterView(
                    store = store,
                    cover = h.cover,
                    emoji = icon,
                    title = h.title,
                    modifier = tile,
                    sub = sub,
                    corner = if (h.tool != null) "Try it" else null,
                    accessibilityLabel = h.title,
                    onClick = { openId = h.id },
                )
            }
        } ?: run {
            // The error is shown only when no list exists; once a list is loaded a later error is
            // not displayed here. The empty fallback covers the value being read a second time.
            if (store.hacksError != null) {
                Text(store.hacksError ?: "", color = colors.red, fontSize = 14.sp)
            } else {
                Text("Loading…", color = colors.secondary, fontSize = 15.sp)
            }
        }
    }
    } // Refreshable

    // Placed outside the scrolling content so the sheet overlays the whole screen. If a reload
    // drops the open hack, the sheet stops showing while openId keeps its value.
    val openList = store.hacksList
    val openHack = openId?.let { id -> openList?.hacks?.find { it.id == id } }
    if (openHack != null && openList != null) {
        HackDetail(store, openHack, openList) { openId = null }
    }
}

@Composable
private fun HackDetail(store: AppStore, h: Hack, list: HacksList, onDismiss: () -> Unit) {
    val colors = Laundry.colors
    val cat = list.categories.find { it.key == h.category }
    // skipPartiallyExpanded opens the sheet straight to full height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.pane,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp)
                .padding(bottom = 24.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            BigPoster { PosterView(
                store = store,
                cover = h.cover,
                emoji = h.icon ?: cat?.icon ?: "💡",
                title = h.title,
                modifier = it,
                sub = h.facilityName ?: cat?.label,
            ) }
            // A hack with a tool shows the tool in place of the text card.
            h.tool?.let { TipToolView(it) } ?: HackCard(h, showSource = true)
            // Dismisses the sheet before navigating to the facility. The label falls back to the
            // raw facility id when no name is present.
            h.facility?.let { fid ->
                Text(
                    (h.facilityName ?: fid) + " ›",
                    color = colors.blue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clickable(role = Role.Button) { onDismiss(); store.openFacility(fid) }
                        .padding(vertical = 4.dp),
                )
            }
        }
    }
}

/**
 * Categories must match exactly, while facility ids are compared after uppercasing, so "abc"
 * matches filter id "ABC". A hack with no facility never matches a facility filter.
 */
private fun Hack.matches(f: HackFilter): Boolean = when (f) {
    HackFilter.All -> true
    is HackFilter.Category -> category == f.key
    is HackFilter.Facility -> facility?.uppercase() == f.id.uppercase()
}

@Composable
private fun FilterChip(icon: String, label: String, count: Int, selected: Boolean, onClick: () -> Unit) {
    val colors = Laundry.colors
    // The unselected chip keeps a transparent border of the same width, so selecting it changes
    // colours without shifting its size. Role.Tab marks the chip as one of a set of selectable
    // options for accessibility.
    Row(
        Modifier
            .height(36.dp)
            .clip(CircleShape)
            .background(if (selected) colors.blueSoft else colors.glass)
            .border(1.5.dp, if (selected) colors.blue else Color.Transparent, CircleShape)
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Text(icon, fontSize = 15.sp)
        Text(label, color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text("$count", color = colors.secondary, fontSize = 12.sp)
    }
}

/**
 * Draws a hack as an icon next to its title and optional text. With showSource set it adds the
 * facility name when present, and hacks without an icon get the light-bulb default.
 */
@Composable
private fun HackCard(h: Hack, showSource: Boolean) {
    val colors = Laundry.colors
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(colors.glass)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(h.icon ?: "💡", fontSize = 26.sp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(h.title, color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            h.text?.let { Text(it, color = colors.secondary, fontSize = 14.sp, lineHeight = 19.sp) }
            if (showSource) h.facilityName?.let {
                Text(it, color = colors.blue, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
