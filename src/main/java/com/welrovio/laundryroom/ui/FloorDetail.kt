/*
 * Routes the floor detail area to one screen chosen by the store's current floor page. It reads
 * shared AppStore state, so it recomposes when that state changes. Every back action writes
 * store.floorPage, and that write is how navigation between these screens happens.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.Composable
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.FloorPage

@Composable
fun FloorDetail(store: AppStore, isStaffPortal: Boolean = true) {
    // Falls back to "Floor" when state is null or has no homeTitle.
    val title = store.state?.homeTitle ?: "Floor"
    // Setting floorPage to null in a back lambda brings this when back to the null branch at the
    // bottom.
    when (val page = store.floorPage) {
        FloorPage.Posts -> BoardScreen(store, onBack = { store.floorPage = null }, title)
        FloorPage.Events -> EventsScreen(store, onBack = { store.floorPage = null }, title)
        FloorPage.Cleaning -> CleaningScreen(store, onBack = { store.floorPage = null }, title)
        is FloorPage.Hacks -> HacksScreen(store, page.filter, onBack = { store.floorPage = null }, title)
        FloorPage.Members -> MembersScreen(store, onBack = { store.floorPage = null }, title)
        FloorPage.Safety -> SafetyScreen(store, onBack = { store.floorPage = null }, title)
        FloorPage.Incidents -> IncidentsScreen(store, onBack = { store.floorPage = null }, title)
        // Unlike most pages, the housing screen is not given the title.
        FloorPage.Housing -> StaffHomeScreen(store, back = { store.floorPage = null })
        FloorPage.Rent -> RentScreen(store, onBack = { store.floorPage = null }, title)
        FloorPage.Contact -> ContactScreen(store, onBack = { store.floorPage = null }, title)
        // Housing sub-pages go back to the housing page rather than closing the detail.
        FloorPage.HousingMessages -> HousingMessagesScreen(store, onBack = { store.floorPage = FloorPage.Housing })
        FloorPage.HousingInvoices -> HousingInvoicesScreen(store, onBack = { store.floorPage = FloorPage.Housing })
        FloorPage.HousingFacilities -> {
            HousingFacilitiesScreen(store, onBack = { store.floorPage = FloorPage.Housing })
        }

        // When no page is selected, the staff portal shows LaundryRoomScreen with false. Otherwise
        // nothing is composed here.
        null -> { if (isStaffPortal) LaundryRoomScreen(store, false) }
    }
}
