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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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
 * Holds the state of the Housing staff home screen as MutableState values, so writes from the
 * child sections recompose this screen. again() reloads the home data.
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
            // The back row appears only when a back action is passed in. Its label falls back to
            // "Floor" when the store state or its title is null.
            if (onBack != null) BackRow(store.state?.homeTitle ?: "Floor", onBack)
            Row(verticalAlignment = Alignment.CenterVertically) {
                ScreenTitle("Housing", Modifier.weight(1f))
            }
            val h = home.value
            if (h == null) {
                // Shows an error in red once one is set. Until then the text reads as loading.
                Text(error.value ?: "Loading…", color = if (error.value != null) c.red else c.secondary, fontSize = 15.sp)
            } else {
                val perms = h.perms
                val dept = tr(if (h.meAdmin) "Admin" else "Housing staff") +
                    " · " + tr(h.meFloors ?: "")
                Text(dept, color = c.secondary, fontSize = 14.sp)
                // What the duty alarm screened while off duty.
                if (h.missed.isNotEmpty())
                    Section("While you were off duty") { MissedContent(h, c, store, again) }
                h.duty?.let { duty ->
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        SectionTitle("My working hours")
                        HoursCard(
                            store, duty.hours, "ME", alwaysCanEdit = true,
                            canClear = true, saved = again
                        )
                        if (duty.source == "own") {
                            // Keyed on store, so the same lambda is reused across recompositions.
                            // After the own hours are cleared, again() reloads the data so the
                            // source can switch to the office hours.
                            val use = remember(store) { { store.launch { store.clearMyHours(); again() } } }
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
                        val facility = store.state?.facilityList
                            ?.find { it.id == hrs.id }
                            ?: Facility(hrs.id, "HOFF", hrs.name, hrs.path, true, 0)
                        store.tab = AppTab.Facilities
                        store.facilityPage = FacilityPage.Page(facility)
                    }, pad = 20.dp) { HoursSummary(hrs, c) }
                }
                // Permissions are checked with == true, so a missing key counts as not granted.
                if (perms["facilities"] == true) {
                    GlassCard(Modifier.fillMaxWidth().clickable(role = Role.Button) {
                        store.floorPage = FloorPage.HousingFacilities
                    }, pad = 20.dp) { FacilitiesContent(c, perms) }
                }
                // The number section is shown only when the number exists and may be edited; a
                // read-only number is not shown here.
                val hn = h.housingNumber?.takeIf { it.canEdit }
                if (hn != null) {
                    Section("Housing number on the Safety card") {
                        HousingNumberContent(hn, c, editingNumber, removingNumber)
                    }
                }
                // Any one of the three permissions opens Send. Sent needs notice or ras, so staff
                // with only urgent can send but see no Sent list.
                if (perms["notice"] == true || perms["ras"] == true || perms["urgent"] == true)
                    Section("Send") { SendContent(perms, store, c, composing) }
                if (perms["notice"] == true || perms["ras"] == true)
                    Section("Sent") { SentContent(h, c, withdrawing) }
                // Hidden only when incidents is null; an empty list still shows the section.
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
                // Shown without a permission check, unlike Messages.
                OutlinePillButton("🧾 Invoices", remember(store) {
                    { store.floorPage = FloorPage.HousingInvoices }
                }, Modifier.fillMaxWidth())
                Section("RAs") { RasContent(h, c) }
                // Hidden only when accounts is null; an empty list still shows the section.
                h.accounts?.let { accounts ->
                    Section("Accounts") {
                        AccountsContent(accounts, store, h, again, inviting)
                    }
                }
            }
        }
    }
}
