package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.AdminOverview
import com.welrovio.laundryroom.store.AppStore

/**
 * All navigation and dialog state is owned by the caller; this body only reads and writes it.
 */
@Composable
internal fun BoxScope.AdminScreenBody(
    store: AppStore,
    overview: AdminOverview,
    pane: MutableState<String>,
    subPage: MutableState<String>,
    settingsTab: MutableState<String>,
    settingsOpen: MutableState<Boolean>,
    confirm: MutableState<AdminConfirm?>,
    input: MutableState<AdminInput?>,
) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        // Which floor the admin is managing.
        FloorSwitchBar(store, "Managing")

        // The web admin page's extras; hidden in demo mode.
        if (store.state?.isDemo != true) {
            // A null state counts as not demo, so the section still shows.
            Section(null, "Everything from the web admin page, including Translations, Floors and each facility's equipment.") { FullAdminPageChoice(subPage) }
        }

        // A null floor hides this note.
        if (store.state?.floor?.awayFromLaundry == true) {
            Text(
                "Members, posts, events, announcements and settings below are this floor's.",
                color = Laundry.colors.secondary, fontSize = 13.sp
            )
        }

        // When the overview carries its own tab set, show those tabs instead of
        // the flat page below; an unknown pane falls back to the first tab.
        val tabs = overview.settings?.tabs.orEmpty()
        if (tabs.isNotEmpty()) {
            // An unknown pane shows the first tab, but pane.value is left as it is until the admin
            // picks a tab.
            val active = tabs.firstOrNull { it.key == pane.value } ?: tabs.first()
            AdminTabs(tabs, active.key) { pane.value = it }
            AdminTabBody(
                store = store,
                overview = overview,
                tab = active.key,
                confirm = { confirm.value = it },
                input = { input.value = it },
                subPage = { subPage.value = it },
                openSettings = { settingsTab.value = it; settingsOpen.value = true }
            )
            // The tabbed view replaces the whole flat page, so nothing below this renders when
            // tabs exist.
            return@Column
        }

        val sub = pane.value

        // Panes the admin can switch between.
        val feedbackOn = store.state?.feedbackOn == true
        AdminPanes(sub, feedbackOn) { pane.value = it }

        // Each named pane returns early, so only one pane renders; any other value falls through
        // to the default page below.
        if (sub == "usage") {
            UsagePane(store); return@Column
        }

        if (sub == "members") {
            MembersPane(store, overview) { confirm.value = it }
            return@Column
        }

        if (sub == "feedback") { AdminFeedbackPane(store); return@Column }
        if (sub == "settings") {
            // This only opens settings; settingsTab keeps whatever tab was last set.
            SettingsPane(store, overview) { settingsOpen.value = true }
            return@Column
        }

        // Asks waiting on an admin.
        val waiting = store.state?.asks
            ?.filter { it.kind in setOf("decide", "walkin", "report", "appeal", "approve") }
            .orEmpty()
        // Only the five kinds listed above count as waiting; other asks never appear here.
        if (waiting.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SectionTitle("Waiting for you")
                // Keying by ask id keeps each card's remembered state with its own ask when the
                // list shrinks or reorders.
                for (ask in waiting) key(ask.id) { AskCard(store, ask) {} }
            }
        }

        // Moderation and roles.
        Section(
            null, "Moderation: hidden posts and replies, paused posting, and every decision (reports and appeals are cards above). Roles: who is Developer, admin or lead."
        ) {
            AdminAccessChoices(store, subPage)
        }

        // Room settings, when the overview has them.
        overview.room?.let { RoomSection(store, it) }

        // Announcements: the full section when the overview has it, otherwise
        // the simple one.
        overview.announcements?.let { AdminAnnouncementsSection(store, overview, it) }
            ?: AnnouncementSection(store, overview)

        // Machines
        Section("Machines") { MachineList(store, overview, confirm, input) }

        // Upcoming bookings
        Section("Upcoming bookings") { BookingList(store, overview, confirm) }

        // Facilities, when the overview has them.
        overview.facilities?.let { SectionTitle("Facilities"); AdminFacilitiesSection(store, overview, it) }

        // The safety contacts the residents' Safety page lists, and who may not send urgent alerts.
        Section(null, "The contacts on the residents' Safety page, and who may not send urgent alerts.") {
            PersonChoice(label = "Safety contacts", onClick = { subPage.value = "safety" })
        }
    }
}
