/*
 * Renders the floor page's facilities area, with the open facility held in store.facilityPage
 * serving as shared navigation state. FacilitiesScreen either hands off to FacilityDetail, which
 * picks a screen by page type, or shows the loaded list. Each detail screen's back action sets
 * facilityPage to null, which brings the list back.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.Composable
import com.welrovio.laundryroom.data.HackFilter
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.FacilityPage

/** Routes the open facility: the laundry room gets its own screen, a facility page
 *  shows that page, hacks show the hacks list filtered to the facility, and the rest
 *  show "coming soon". Each one's back clears the open facility. With nothing open,
 *  the laundry room shows only when [owner] is set. */
@Composable
fun FacilityDetail(
    store: AppStore,
    owner: Boolean = false,
) {
    when (val page = store.facilityPage) {
        // An owner view passes nested = false, and any other view passes true.
        FacilityPage.Laundry -> LaundryRoomScreen(store, nested = !owner)
        is FacilityPage.Other -> FacilityComingSoon(page.facility) { store.facilityPage = null }
        is FacilityPage.Hacks -> HacksScreen(
            store, HackFilter.Facility(page.id), { store.facilityPage = null }, backLabel = "Facilities",
        )
        is FacilityPage.Page -> FacilityPageScreen(store, page.facility) { store.facilityPage = null }
        // When owner is false and nothing is open, this renders nothing.
        null -> if (owner) LaundryRoomScreen(store, nested = false)
    }
}

/** The Facilities tab body, shown in a floor page column once the state is loaded. */
@Composable
fun FacilitiesScreen(
    store: AppStore,
    owner: Boolean = false,
) {
    // An open facility renders in place of the list unless `owner` is set.
    if (!owner && store.facilityPage != null) {
        // owner takes its default of false here, and facilityPage was just checked to be non-null,
        // so the null branch is not taken.
        FacilityDetail(store)
    } else {
        StateGate(store) { state ->
            FloorPageColumn(store, onRefresh = { refreshFacilities(store) }) {
                FacilitiesContent(store, state)
            }
        }
    }
}
