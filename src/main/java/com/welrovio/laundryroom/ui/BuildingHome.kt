/*
 * Draws the building-wide home page and its controls, with every choice flowing through AppStore
 * fields rather than through arguments or return values. The page switch and floor picker read and
 * write store.homeSub and the store's floor selection. BuildingCards loads store.buildingHome and
 * draws its sections in the layout's order, skipping hidden ones. The edit dialog saves a new
 * order or a reset through saveHomeOrder and then reloads the building page so the new layout
 * appears. Navigation works by setting store.floorPage, store.tab or store.facilityPage, and phone
 * numbers and links leave the app through Android intents.
 */
package com.welrovio.laundryroom.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.BuildingHome
import com.welrovio.laundryroom.data.HomeSub
import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.AppTab
import com.welrovio.laundryroom.store.FloorPage

/**
 * Two-button segmented control: each button is selected when store.homeSub equals its value, and a
 * click writes that value back, so anything reading homeSub recomposes.
 */
@Composable
fun HomeSwitch(store: AppStore) {
    // List order sets the button order, and each index goes to itemShape so only the outer ends of
    // the row get rounded corners.
    val options = listOf(HomeSub.Building to "Building", HomeSub.Floor to "Floor")
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        options.forEachIndexed { i, (sub, label) ->
            SegmentedButton(
                selected = store.homeSub == sub,
                onClick = { store.homeSub = sub },
                shape = SegmentedButtonDefaults.itemShape(i, options.size),
            ) { Text(label) }
        }
    }
}

/**
 * Shows the viewed floor as a pill, using its label or else its code, with a dropdown of every
 * choice. Picking a floor runs store.selectFloor inside store.launch because the call suspends.
 * Draws nothing while state or floor is null.
 */
@Composable
fun FloorPicker(store: AppStore) {
    val colors = Laundry.colors
    val floor = store.state?.floor ?: return
    // Nothing to pick with a single floor.
    if (floor.choices.size < 2) return
    // Menu visibility is local and remembered across recompositions; it is cleared both on dismiss
    // and when a floor is picked.
    var open by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .clip(CircleShape)
                .background(colors.glass)
                .clickable(role = Role.Button) { open = true }
                .padding(start = 14.dp, top = 8.dp, end = 6.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(floor.label ?: floor.code, color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Icon(Icons.Filled.ArrowDropDown, "Floor", tint = colors.secondary)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            floor.choices.forEach { choice ->
                key(choice.code) {
                    DropdownMenuItem(
                        text = { Text(choice.label ?: choice.code) },
                        onClick = {
                            open = false
                            store.launch { store.selectFloor(choice.code) }
                        },
                        leadingIcon = if (choice.code == floor.code) {
                            { Icon(Icons.Filled.Check, null) }
                        } else null,
                    )
                }
            }
        }
    }
}

/**
 * Which floor is being viewed, for the pages that follow the viewed floor while the building view
 * is off (the floor home, the admin area with "Managing"). Nothing with a single floor.
 */
@Composable
fun FloorSwitchBar(store: AppStore, label: String? = null) {
    // These are the same guards FloorPicker uses. Repeating them here keeps the optional label
    // from showing alone when the picker would draw nothing.
    val floor = store.state?.floor ?: return
    if (floor.choices.size < 2) return
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        label?.let { Text(it, color = Laundry.colors.secondary, fontSize = 14.sp) }
        FloorPicker(store)
    }
}

@Composable
private fun BuildingSectionTitle(text: String) {
    Text(text, Modifier.padding(top = 4.dp), color = Laundry.colors.ink, fontSize = 20.sp,
        fontWeight = FontWeight.Bold)
}

/**
 * Draws the building sections from store.buildingHome in the layout's order, followed by the edit
 * link and, while editing is true, the edit dialog. Nothing is drawn until buildingHome is
 * non-null.
 */
@Composable
fun BuildingCards(store: AppStore, state: LaundryState) {
    val colors = Laundry.colors
    val tab = store.tab
    val homeSub = store.homeSub
    // Runs loadBuilding on first composition and again whenever the tab or the home sub-page
    // changes.
    LaunchedEffect(tab, homeSub) { store.loadBuilding() }
    val home = store.buildingHome ?: return
    val layout = home.layout
    var editing by remember { mutableStateOf(false) }
    val staff = state.staff
    // True only when staff is non-null and its home flag is false. It gates the tools card and
    // whether "tools" is offered in the edit dialog.
    val canTools = staff != null && !staff.home

    // Ids are drawn in layout order and hidden ones are skipped. An id with no branch below falls
    // through the when and draws nothing.
    val order = layout.ordered()
    for (id in order) {
        if (id in layout.hidden) continue
        // Each section is keyed by its id, so its composed state follows the section when the
        // order changes.
        key("bsec$id") { when (id) {
            "tools" -> {
                // Even when not hidden, the tools card appears only for staff who pass canTools.
                if (canTools) {
                    FloorCard(
                        "Housing tools",
                        "Notices to residents and RAs, office hours, invites",
                        onClick = { store.floorPage = FloorPage.Housing },
                    ) { Icon(Icons.Filled.Build, null, Modifier.size(20.dp)) }
                }
            }

            "housing" -> {
                HousingOfficeBlock(store, state, home)
            }

            "announcements" -> {
                if (home.announcements.isNotEmpty()) {
                    AnnouncementsList(store, home.announcements)
                }
            }

            "events" -> {
                if (home.events.isNotEmpty()) {
                    // The "All" link shows home.eventCount, which is not tied to home.events.size,
                    // the number of posters actually drawn. The item lambda gets a poster index
                    // and a width.
                    PosterRow("Events in the building", "All ${home.eventCount} ›",
                        { store.floorPage = FloorPage.Events }, home.events.size) { i, w ->
                        val e = home.events[i]
                        PosterView(store, e.cover, e.emoji, e.title, Modifier.width(w), e.sub,
                            day = e.day, corner = e.corner,
                            accessibilityLabel = "${e.title}, ${e.`when`}") {
                            // Open this event on the events page.
                            store.pendingEvent = e.id
                            store.floorPage = FloorPage.Events
                        }
                    }
                }
            }

            "incidents" -> {
                if (home.incidents.isNotEmpty()) {
                    BuildingSectionTitle("Incidents in the building")
                    home.incidents.forEach { f ->
                        key("bi${f.id}") {
                            // Every incident card opens the general Incidents page, not the one
                            // tapped.
                            GlassCard(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable(role = Role.Button) { store.floorPage = FloorPage.Incidents },
                                radius = 20.dp,
                                padding = 14.dp,
                            ) {
                                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    RawText("${f.emoji} ${f.title}", color = colors.ink, fontSize = 15.sp,
                                        fontWeight = FontWeight.SemiBold)
                                    if (f.sub.isNotEmpty()) Text(f.sub, color = colors.secondary, fontSize = 13.sp)
                                }
                            }
                        }
                    }
                }
            }

            "posts" -> {
                if (home.posts.isNotEmpty()) {
                    BuildingSectionTitle("Posts for everyone")
                    home.posts.forEach { p ->
                        key("bp${p.id}") {
                            GlassCard(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable(role = Role.Button) { store.floorPage = FloorPage.Posts },
                                radius = 20.dp,
                                padding = 14.dp,
                            ) {
                                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    // Header is "Anonymous" for anonymous posts, otherwise the
                                    // name, or an empty string when the name is null. A post with
                                    // anon false and name null therefore starts with " · " before
                                    // the floor and time.
                                    Text("${if (p.anon) "Anonymous" else p.name ?: ""} · ${p.floor} · ${p.at}",
                                        color = colors.secondary, fontSize = 12.sp)
                                    RawText(p.text, color = colors.ink, fontSize = 15.sp, maxLines = 3,
                                        overflow = TextOverflow.Ellipsis, lineHeight = 20.sp)
                                }
                            }
                        }
                    }
                }
            }

            "members" -> {
                // The Members section exists only when state.profiles is non-null. Inside it,
                // either the faces or a hint on how to appear is shown.
                if (state.profiles != null) {
                    BuildingSectionTitle("Members")
                    if (home.faces.isNotEmpty()) {
                        GlassCard(Modifier.fillMaxWidth(), radius = 20.dp, padding = 14.dp) {
                            val faceSize = 36.dp
                            // Face i is shifted left by 10 dp times i, so the third face (i = 2)
                            // sits 20 dp left of its slot. Offset moves drawing only, so the Row
                            // still measures each face at its full 36 dp.
                            val overlap = (-10).dp
                            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                                home.faces.forEachIndexed { i, face ->
                                    key(face.id) {
                                        AvatarView(store, face.avatar, faceSize,
                                            Modifier
                                                .offset(x = overlap * i)
                                                .border(2.dp, colors.glass, CircleShape))
                                    }
                                }
                            }
                        }
                    } else {
                        Text("Nobody has chosen to show up here yet. " +
                                "In your profile, choose “Everyone in the building” for your picture or nickname.",
                            color = colors.secondary, fontSize = 13.sp)
                    }
                }
            }
        } }
    }

    // Observers get no edit link, so they can never open the dialog.
    if (!store.isObserver) {
        Text("↕ Edit the building page",
            modifier = Modifier
                .clickable(role = Role.Button) { editing = true }
                .padding(vertical = 10.dp),
            color = colors.blue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }

    if (editing) {
        // "tools" is dropped for users who cannot see that card, so the dialog never lists a row
        // that would not draw.
        val cardRows = layout.ordered().filterNot { it == "tools" && !canTools }
        // adminDefault is null here, so no admin link is offered. The reset link appears only when
        // layout.mine is true.
        EditHomeDialog(
            title = "Edit the building page",
            order = cardRows,
            hidden = layout.hidden.toSet(),
            label = { layout.label(it) },
            mine = layout.mine,
            resetLabel = "Back to the default",
            adminDefault = null,
            onDismiss = { editing = false },
            onSave = { o, h -> editing = false; store.launch { saveLayout(store, o, h) } },
            onReset = { editing = false; store.launch { resetLayout(store) } },
        )
    }
}

/**
 * The building's housing office on one card: contact details, problem reports, messages
 * and rent. Each line appears only when it has something to say.
 */
@Composable
private fun HousingOfficeBlock(store: AppStore, s: LaundryState, home: BuildingHome) {
    // Housing notices, the office card and its rows each show only when their source data is
    // present.
    val colors = Laundry.colors
    val context = LocalContext.current

    // Notices are drawn as their own cards outside the office card, so they still show when the
    // early return below skips that card.
    s.housingNotices.forEach { n -> key("bhn${n.id}") { HousingNoticeCard(store, n) } }

    val office = home.housing
    val invoices = s.invoices
    // The contact entry counts only when its on flag is true.
    val contact = s.housingContact?.takeIf { it.on }
    val canReport = s.faultReport != null || s.incidents != null
    // If no office, invoices, enabled contact or report target exists, the office card is left out
    // entirely.
    val any = office != null || invoices != null || contact != null || canReport
    if (!any) return

    GlassCard(Modifier.fillMaxWidth(), radius = 20.dp, padding = 14.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("🏢 Housing Office", color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // The phone-and-hours row is drawn only when at least one of the two is present, which
            // avoids an empty spaced row.
            if (office != null && (office.phone != null || office.hours != null)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    office.phone?.let { phone ->
                        PillButton("📞 $phone", { dialPhone(context, phone) })
                    }
                    office.hours?.let {
                        RawText(it, color = colors.secondary, fontSize = 13.sp)
                    }
                }
            }
            office?.note?.let {
                RawText(it, color = colors.secondary, fontSize = 13.sp, lineHeight = 17.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (canReport) {
                    // With a faultReport, the button uses its label, clears both the floor and
                    // facility sub-pages, and switches to the Facilities tab. With only incidents,
                    // it opens the Incidents floor page under the default label.
                    val label = s.faultReport?.label ?: "Report a problem"
                    OutlinePillButton("🚩 $label", {
                        if (s.faultReport != null) {
                            store.floorPage = null
                            store.facilityPage = null
                            store.tab = AppTab.Facilities
                        } else {
                            store.floorPage = FloorPage.Incidents
                        }
                    })
                }
                office?.url?.let { url ->
                    val where = office.urlLabel ?: "Open the website"
                    OutlinePillButton(where, { openUrl(context, url) })
                }
            }
            if (contact != null) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(role = Role.Button) { store.floorPage = FloorPage.Contact }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Message the Housing Office", color = colors.ink, fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold)
                        // Unread count picks the wording: 1 gives "1 new answer", 3 gives "3 new
                        // answers", and 0 falls back to the prompt in the secondary colour.
                        Text(
                            if (contact.unread > 0) "${contact.unread} new ${if (contact.unread == 1) "answer" else "answers"}"
                            else "Ask a question or report something",
                            color = if (contact.unread > 0) colors.blue else colors.secondary, fontSize = 13.sp)
                    }
                    Text("›", color = colors.secondary, fontSize = 20.sp)
                }
            }
            invoices?.let { inv ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(role = Role.Button) { store.floorPage = FloorPage.Rent }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Rent and invoices", color = colors.ink, fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold)
                        // Overdue wins first: overdue 2 with open 5 shows "2 overdue" in red. With
                        // overdue 0, an open count of 0 or below shows "Nothing to pay", and open
                        // 3 shows "3 to pay".
                        val line = when {
                            inv.overdue > 0 -> "${inv.overdue} overdue"
                            inv.open <= 0 -> "Nothing to pay"
                            else -> "${inv.open} to pay"
                        }
                        Text(line, color = if (inv.overdue > 0) colors.red else colors.secondary, fontSize = 13.sp)
                    }
                    Text("›", color = colors.secondary, fontSize = 20.sp)
                }
            }
        }
    }
}

/** One row per card: the switch shows the card, the arrows order it, and a reset undoes it. */
@Composable
fun EditHomeDialog(
    title: String,
    order: List<String>,
    hidden: Set<String>,
    label: (String) -> String,
    mine: Boolean,
    resetLabel: String,
    /** When set, offers a link that makes the current order everyone's default. */
    adminDefault: ((List<String>) -> Unit)?,
    onDismiss: () -> Unit,
    onSave: (List<String>, List<String>) -> Unit,
    onReset: () -> Unit,
) {
    val colors = Laundry.colors
    // remember has no keys, so the copies of order and hidden are taken once. Later changes to
    // those arguments are ignored while the dialog stays composed. BuildingCards composes it only
    // while editing, so each opening starts from fresh copies.
    val rows = remember { mutableStateListOf<String>().also { it.addAll(order) } }
    val off = remember { mutableStateListOf<String>().also { it.addAll(hidden) } }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Turn cards off to hide them, and move the rest up or down. Only your own page changes.",
                    color = colors.secondary, fontSize = 14.sp)
                // Rows are keyed by card id, so a row's switch and buttons follow it when it
                // moves.
                rows.forEachIndexed { i, card ->
                    key(card) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(colors.steel.copy(alpha = 0.16f))
                                .padding(start = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(label(card), modifier = Modifier.weight(1f),
                                color = if (card in off) colors.secondary else colors.ink,
                                fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            // Turning a card off adds it only if it is absent, so off never holds
                            // duplicates. Hidden ids with no row here, such as a filtered "tools",
                            // stay in off and are saved with it.
                            Switch(checked = card !in off, onCheckedChange = {
                                if (it) off.remove(card) else if (card !in off) off.add(card)
                            })
                            // The index is the row's position at composition time. Up is disabled
                            // on the first row and down on the last, and moveRow also ignores any
                            // out-of-range move.
                            IconButton(onClick = { rows.moveRow(i, -1) }, enabled = i > 0) {
                                Icon(Icons.Filled.KeyboardArrowUp, "Move up",
                                    tint = if (i > 0) colors.ink else colors.tertiary)
                            }
                            IconButton(onClick = { rows.moveRow(i, 1) }, enabled = i < rows.size - 1) {
                                Icon(Icons.Filled.KeyboardArrowDown, "Move down",
                                    tint = if (i < rows.size - 1) colors.ink else colors.tertiary)
                            }
                        }
                    }
                }
                // Reset is offered only when the caller says the page has its own saved layout.
                if (mine) {
                    Text(resetLabel,
                        modifier = Modifier.clickable(role = Role.Button) { onReset() }.padding(vertical = 6.dp),
                        color = colors.blue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
                if (adminDefault != null) {
                    Text("Admin: make this order everyone's default",
                        modifier = Modifier
                            .clickable(role = Role.Button) { adminDefault(rows.toList()) }
                            .padding(vertical = 6.dp),
                        color = colors.blue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(rows.toList(), off.toList()) }) {
                // Save hands both lists to onSave but does not close the dialog itself; the caller
                // has to do that, as BuildingCards does by clearing editing.
                Text("Save", fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}

/**
 * Swaps the item with its neighbour d places away when that index exists. For [a, b, c],
 * moveRow(1, -1) gives [b, a, c], while moveRow(2, 1) has j = 3, which is out of range, so nothing
 * changes.
 */
private fun MutableList<String>.moveRow(i: Int, d: Int) {
    val j = i + d
    if (j in indices) { val x = this[i]; this[i] = this[j]; this[j] = x }
}

/** Saves the building page's own order and hidden cards, then reloads the page to show them. */
private suspend fun saveLayout(store: AppStore, order: List<String>, hidden: List<String>) {
    // "home" to "building" names which page's layout is saved. The reload that follows refreshes
    // buildingHome so the cards redraw in the saved order.
    store.saveHomeOrder(mapOf("home" to "building", "order" to order, "hidden" to hidden))
    store.loadBuilding()
}

/** Puts the building page back to everyone's default, then reloads it. */
private suspend fun resetLayout(store: AppStore) {
    // The reset request carries no order or hidden list, only the reset flag. The reload then
    // shows whatever layout the store now returns.
    store.saveHomeOrder(mapOf("home" to "building", "reset" to true))
    store.loadBuilding()
}

/**
 * Keeps only digits and '+', so "+1 (555) 010-2000" becomes "tel:+15550102000". ACTION_DIAL opens
 * the dialer with the number filled in but does not place the call.
 */
private fun dialPhone(context: Context, phone: String) {
    runCatching {
        // If nothing handles the intent, or it fails in another way, runCatching catches the
        // exception and the tap simply does nothing.
        val digits = phone.filter { it.isDigit() || it == '+' }
        val uri = Uri.parse("tel:$digits")
        val intent = Intent(Intent.ACTION_DIAL, uri)
        context.startActivity(intent)
    }
}

/**
 * Hands the URL to whatever app handles ACTION_VIEW for it. As with dialPhone, any exception from
 * parsing or starting the activity is caught and dropped.
 */
private fun openUrl(context: Context, url: String) {
    runCatching {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(intent)
    }
}
