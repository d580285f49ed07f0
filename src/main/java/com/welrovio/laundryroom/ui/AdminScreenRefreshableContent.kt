/*
 * Renders the admin screen as one scrolling column in one of two layouts. When the overview
 * carries a non-empty settings tab list, those tabs drive the screen and the active tab's body is
 * delegated; otherwise a fixed pane strip and a `when` on `pane` choose the content, with any
 * unmatched pane showing the home page. The caller owns `pane` and `subPage` and changes them only
 * through the callbacks.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrovio.laundryroom.data.AdminOverview
import com.welrovio.laundryroom.store.AppStore

@Composable
internal fun AdminScreen(
    overview: AdminOverview,
    store: AppStore,
    pane: String,
    onPane: (String) -> Unit,
    subPage: String,
    onSubPage: (String) -> Unit,
    onSettingsTab: (String) -> Unit,
    onSettingsOpen: (Boolean) -> Unit,
    onConfirm: (AdminConfirm) -> Unit,
    onInput: (AdminInput) -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp).padding(top = 8.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        val tabs = overview.settings?.tabs.orEmpty()
        if (tabs.isNotEmpty()) {
            // The server's Settings tab registry decides the panes; an unknown pane falls back to the first tab.
            val active = tabs.firstOrNull { it.key == pane }?.key ?: tabs.first().key
            AdminTabs(tabs, active, onPane)
            // The trailing lambda sets the settings tab before opening settings, so settings opens
            // on the tab passed in.
            AdminTabBody(store, overview, active, onConfirm, onInput, onSubPage) {
                onSettingsTab(it)
                onSettingsOpen(true)
            }
            // Returning here skips the fixed-pane layout below, so the two layouts never render
            // together.
            return@Column
        }

        // The feedback pane is offered only when `feedbackOn` is true; a null state counts as off.
        AdminPanes(pane, store.state?.feedbackOn == true, onPane)
        when (pane) {
            "usage" -> UsagePane(store)
            "members" -> MembersPane(store, overview, onConfirm)
            "feedback" -> AdminFeedbackPane(store)
            "settings" -> SettingsPane(store, overview) { onSettingsOpen(true) }
            else -> {
            // Asks that need an admin's decision.
            val waiting = store.state?.asks?.filter {
                // Any ask whose kind is not in this set stays off the home page.
                it.kind in setOf("decide", "walkin", "report", "appeal", "approve")
            }.orEmpty()
            if (waiting.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    SectionTitle("Waiting for you")
                    // Keying by `ask.id` keeps each card's composition state with its ask when the
                    // list changes order.
                    for (ask in waiting) key(ask.id) { AskCard(store, ask) {} }
                }
            }
            Section(
                null,
                "Moderation: hidden posts and replies, paused posting, and every decision (reports and appeals are cards above). Roles: who is Developer, admin or lead.",
            ) { ModerationSectionContent(store, subPage, onSubPage) }
            overview.room?.let { RoomSection(store, it) }
            // A null `announcements` value falls back to the plain `AnnouncementSection`.
            overview.announcements?.let { AdminAnnouncementsSection(store, overview, it) } ?: AnnouncementSection(store, overview)
            Section("Machines") { MachinesSectionContent(overview, store, onConfirm, onInput) }
            Section("Upcoming bookings") { UpcomingSectionContent(overview, store, onConfirm) }
        }
    }
    }
}
