/*
 * Draws the Housing staff's home page and the dialogs it opens. StaffHomeScreen owns all the
 * state: the loaded home, a load error, a reload counter and one flag per dialog. It passes this
 * state to HousingStaffHomeContent, which draws the scrolling page. Buttons on the page only set a
 * flag. StaffHomeScreen then draws the matching dialog after the page and only once a home has
 * loaded. Each dialog clears its flag when it closes, and after a change it calls again(), which
 * bumps the counter and refetches /api/housing/home.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.Facility
import com.welrovio.laundryroom.data.StaffHome
import com.welrovio.laundryroom.data.tr
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.AppTab
import com.welrovio.laundryroom.store.FacilityPage
import com.welrovio.laundryroom.store.FloorPage

/**
 * The Housing staff's home: their working hours, the office, notices to residents and RAs, what
 * the floors opened to Housing, and the accounts they invite. [back] is null where it is the
 * staffer's start page. The home loads from the server, and again each time an action changes it.
 */
@Composable
fun StaffHomeScreen(store: AppStore, back: (() -> Unit)?) {
    val c = Laundry.colors
    val home = remember { mutableStateOf<StaffHome?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Reload counter. Each increment restarts the LaunchedEffect below. For example, rev 0 does
    // the first fetch, and sending a notice makes it 1, which fetches again.
    var rev by remember { mutableIntStateOf(0) }
    // Remembered so that the same reload lambda is handed down on every recomposition.
    val again: () -> Unit = remember { { rev++ } }
    LaunchedEffect(rev) {
        // If fetchJson gives null, the let is skipped and h stays null, so the request is treated
        // as failed.
        val h = store.fetchJson("/api/housing/home")?.let(StaffHome::from)
        // A failed reload keeps the home already shown.
        if (h != null) home.value = h
        else if (home.value == null) error.value = "The Housing page isn't switched on here."
    }
    val editingNumber = remember { mutableStateOf(false) }
    val removingNumber = remember { mutableStateOf(false) }
    // Holds the recipient key passed to NoticeDialog as `to`; null means no notice is being
    // written.
    val composing = remember { mutableStateOf<String?>(null) }
    // The sent notice picked for withdrawal; a non-null value opens the confirm dialog.
    val withdrawing = remember { mutableStateOf<StaffHome.Sent?>(null) }
    val inviting = remember { mutableStateOf(false) }
    // Rebuilt on each recomposition, but it only wraps the same remembered states, so nothing is
    // lost.
    val content = HousingStaffHomeContent(
        back, store, c, home, error, again, editingNumber, removingNumber, composing, withdrawing, inviting,
    )
    // The refresh action goes through again(), just like a reload after a dialog action.
    Refreshable(store, onRefresh = { again() }) { content.Refreshable() }

    // Every dialog below needs the loaded home, so until the first fetch succeeds only the page is
    // drawn.
    val h = home.value ?: return
    composing.value?.let { to ->
        NoticeDialog(store, h, to, onDismiss = { composing.value = null }, onSent = { composing.value = null; again() })
    }
    withdrawing.value?.let { sent ->
        ConfirmDialog(
            "Withdraw this notice?", "It goes from the floor pages of everyone it was sent to.", "Withdraw",
            onConfirm = { withdrawing.value = null; store.launch { withdrawNotice(store, sent, again) } },
            onDismiss = { withdrawing.value = null }, destructive = true,
        )
    }
    val number = h.housingNumber
    // Both the flag and a number are needed, so a reload that drops the number also hides the edit
    // dialog.
    if (editingNumber.value && number != null) {
        HousingNumberDialog(store, number.row, onDismiss = { editingNumber.value = false }, onDone = { editingNumber.value = false; again() })
    }
    if (removingNumber.value) {
        ConfirmDialog(
            "Remove the housing number?", "Residents then see only 112 and Security on the Safety card.", "Remove",
            onConfirm = { removingNumber.value = false; store.launch { removeSafetyEntry(h, again, store) } },
            onDismiss = { removingNumber.value = false }, destructive = true,
        )
    }
    val accounts = h.accounts
    // The invite dialog is likewise gated on the accounts list, which a reload can take away.
    if (inviting.value && accounts != null) {
        InviteDialog(store, h, accounts, onDone = { inviting.value = false; again() })
    }
}

/**
 * Holds no state of its own. Reading home.value and error.value inside Refreshable makes the page
 * redraw when a fetch sets them.
 */
private class HousingStaffHomeContent(
    private val onBack: (() -> Unit)?,
    private val store: AppStore,
    private val c: LaundryColors,
    private val home: MutableState<StaffHome?>,
    private val error: MutableState<String?>,
    private val again: () -> Unit,
    private val editingNumber: MutableState<Boolean>,
    private val removingNumber: MutableState<Boolean>,
    private val composing: MutableState<String?>,
    private val withdrawing: MutableState<StaffHome.Sent?>,
    private val inviting: MutableState<Boolean>
) {
    @Composable
    fun Refreshable(): Unit {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The back row appears only when a back action is given. Its label falls back to
            // "Floor" when the store state or its homeTitle is null.
            if (onBack != null) BackRow(store.state?.homeTitle ?: "Floor", onBack)
            Row(verticalAlignment = Alignment.CenterVertically) {
                ScreenTitle("Housing", Modifier.weight(1f))
            }
            val h = home.value
            if (h == null) {
                // A set error shows in red. Otherwise the page shows the grey loading text until
                // the first home arrives.
                Text(error.value ?: "Loading…", color = if (error.value != null) c.red else c.secondary, fontSize = 15.sp)
            } else {
                val perms = h.perms
                // For example, an admin with meFloors "3–5" sees "Admin · 3–5". With meFloors null
                // the line ends in " · " and nothing after it.
                val dept = tr(if (h.meAdmin) "Admin" else "Housing staff") +
                    " · " + tr(h.meFloors ?: "")
                Text(dept, color = c.secondary, fontSize = 14.sp)
                // What the duty alarm screened while off duty.
                if (h.missed.isNotEmpty())
                    Section("While you were off duty") { MissedAlerts(h, c, store, again) }
                h.duty?.let { duty ->
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        SectionTitle("My working hours")
                        HoursCard(
                            store, duty.hours, "ME", alwaysCanEdit = true,
                            canClear = true, saved = again
                        )
                        // Offered only while the staffer's own hours apply; after the reload the
                        // source can change and the button disappears.
                        if (duty.source == "own") {
                            // Keyed on store, so the same lambda is reused across recompositions.
                            // After the office hours are taken on, again() reloads the data so the
                            // source can switch to the office hours.
                            val use: () -> Unit = remember(store) { { store.launch { setOfficeHours(store, again) } } }
                            OutlinePillButton("Use the office hours", use)
                        }
                        // Which hours apply, and what happens to urgent alerts
                        // outside them.
                        val status = when (duty.source) {
                            "own" -> tr("Your own hours.")
                            "office" -> tr("Same as the office hours until you set your own.")
                            else -> tr("Not set yet: urgent alerts from RAs always reach you.")
                        }
                        Text(
                            status + " " + tr(
                                "Outside these hours, urgent alerts from RAs don't ring " +
                                    "your phone. The RA is asked to call University " +
                                    "Security instead, and you see the alert here when " +
                                    "you're back."
                            ),
                            color = c.secondary, fontSize = 12.sp, lineHeight = 16.sp
                        )
                    }
                }
                // The office hours; tapping opens the office in Facilities,
                // falling back to a stub facility when it isn't listed.
                h.hours?.let { hrs ->
                    GlassCard(Modifier.fillMaxWidth().clickable(role = Role.Button) {
                        // The facility list from the store is tried first, matched by id. The stub
                        // takes the office's own id, name and path.
                        val facility = store.state?.facilityList
                            ?.find { it.id == hrs.id }
                            ?: Facility(hrs.id, "HOFF", hrs.name, hrs.path, true, 0)
                        // The tab is switched before the page is set, so Facilities opens straight
                        // on this facility.
                        store.tab = AppTab.Facilities
                        store.facilityPage = FacilityPage.Page(facility)
                    }, padding = 20.dp) { OfficeStatusContent(hrs, c) }
                }
                // Each permission is compared with == true, so a key missing from perms counts as
                // not allowed.
                if (perms["facilities"] == true) {
                    GlassCard(Modifier.fillMaxWidth().clickable(role = Role.Button) {
                        store.floorPage = FloorPage.HousingFacilities
                    }, padding = 20.dp) { FacilitiesIntroContent(c, perms) }
                }
                // The section shows only when a housing number exists and this staffer may edit
                // it.
                val hn = h.housingNumber?.takeIf { it.canEdit }
                if (hn != null) {
                    Section("Housing number on the Safety card") {
                        HousingNumberSection(hn, c, editingNumber, removingNumber)
                    }
                }
                // Any one of the three permissions shows Send. Sent needs notice or ras, so urgent
                // alone gives Send without Sent.
                if (perms["notice"] == true || perms["ras"] == true || perms["urgent"] == true)
                    Section("Send") { StaffHomeActions(perms, store, c, composing) }
                if (perms["notice"] == true || perms["ras"] == true)
                    Section("Sent") { SentContent(h, c, withdrawing) }
                // A null incidents list hides this section, while "Opened to Housing" and "RAs"
                // always show.
                h.incidents?.let { rows ->
                    Section("Incidents reported to Housing") {
                        IncidentsContent(rows, c)
                    }
                }
                Section("Opened to Housing") { OpenedContent(h, c) }
                // Shortcuts to the Housing messages and invoices.
                if (perms["messages"] == true) {
                    OutlinePillButton("💬 Messages", remember(store) {
                        { store.floorPage = FloorPage.HousingMessages }
                    }, Modifier.fillMaxWidth())
                }
                // Unlike Messages, the Invoices shortcut is shown to every staffer who reaches
                // this page.
                OutlinePillButton("🧾 Invoices", remember(store) {
                    { store.floorPage = FloorPage.HousingInvoices }
                }, Modifier.fillMaxWidth())
                Section("RAs") { RasContent(h, c) }
                // A null accounts list hides the section. The same list gates the invite dialog in
                // StaffHomeScreen.
                h.accounts?.let { accounts ->
                    Section("Accounts") {
                        AccountsContent(accounts, store, h, again, inviting)
                    }
                }
            }
        }
    }
}
