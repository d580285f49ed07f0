package com.welrovio.laundryroom.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.welrovio.laundryroom.data.HomeSub
import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.data.Machine
import com.welrovio.laundryroom.data.NoteGroup
import com.welrovio.laundryroom.data.Texts
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.FloorPage

/**
 * The top of a page: with [leadingCard], the room's announcements lead; then a card for each of
 * your running machines, which [onMachine] opens.
 */
@Composable
fun PageHeader(store: AppStore, state: LaundryState, onMachine: (Machine) -> Unit, leadingCard: Boolean = true) {
    if (leadingCard && state.announcements.isNotEmpty()) AnnouncementsList(store, state.announcements)
    for (m in state.machines.filter { it.isMine }) key("mine${m.n}") {
        FloorCard("Your ${m.name}", Texts.status(m), highlighted = true, onClick = { onMachine(m) }) {
            MachineDoor(m.kind, Texts.tone(m), size = 40.dp)
        }
    }
}

/** Floor home's content. */
@Suppress("FunctionName")
@Composable
internal fun RoomsScreenContent(store: AppStore, state: LaundryState) {
    // Null when there is no staff or the staff member is on their home floor, so the Housing card
    // below is skipped in both cases.
    val staff = state.staff.takeIf { it != null && !it.home }
    ScreenTitle(state.homeTitle)
    OfflineLine(store)
    // The Floor / Building switch is only shown while the building view is on.
    val buildingOn = store.buildingOn
    if (buildingOn) HomeSwitch(store)
    if (buildingOn && store.homeSub == HomeSub.Building) {
        // Tapping a machine opens it on the Laundry face.
        val machineOpen: (Machine) -> Unit = remember(store) {
            {
                // Set before openLaundry so the machine number is already in place when the
                // Laundry face opens.
                store.pendingMachineLink = it.n.toString()
                store.openLaundry()
            }
        }
        PageHeader(store, state, machineOpen, false)
        BuildingCards(store, state)
        // Returning here means the building view never shows the floor note, notices, inbox, note
        // groups, quick actions or floor cards.
        return
    }
    if (buildingOn) FloorPicker(store) else FloorSwitchBar(store)
    // Keyed on store, so the same lambda is kept across recompositions until the store changes.
    val machineOpen: (Machine) -> Unit = remember(store) {
        {
            store.pendingMachineLink = it.n.toString()
            store.openLaundry()
        }
    }
    PageHeader(
        store,
        state,
        machineOpen,
    )
    // Floor-scoped info first: the floor note, then housing notices.
    FloorNoteCard(store)
    for (notice in state.housingNotices) key("hn${notice.id}") {
        HousingNoticeCard(store, notice)
    }
    // The Housing entry only shows for staff who are not on their home floor.
    staff?.let {
        FloorCard(
            "Housing",
            "Notices, office hours and what floors opened to Housing",
            onClick = { store.floorPage = FloorPage.Housing },
        ) { Text("›") }
    }
    for (item in store.visibleInbox) key(item.id) {
        InboxCard(item) { store.launch { store.dismiss(item) } }
    }
    if (!store.isObserver) {
        for (group in NoteGroup.entries) {
            val items = store.notes(group)
            // Empty groups get no card.
            if (items.isNotEmpty()) key(group.name) {
                GroupCard(group, items) { store.open(group) }
            }
        }
    }
    QuickActions(store, state)
    BirthdayBanners(store, state)
    FloorCards(store, state)
}
