/*
 * Renders the floor page's facilities area, with the open facility held in store.facilityPage
 * serving as shared navigation state. FacilitiesScreen either hands off to FacilityDetail, which
 * picks a screen by page type, or shows the loaded list. Each detail screen's back action sets
 * facilityPage to null, which brings the list back. The arrange dialog always closes itself before
 * launching the store's save or reset work.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.welrovio.laundryroom.data.HackFilter
import com.welrovio.laundryroom.data.HomeLayout
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.FacilityPage

/** The Arrange-mode modal for the floor page — render order, and which features are
 *  hidden. Saving or resetting closes the dialog before the change is launched. */
@Composable
private fun ArrangeHomeDialog(
    store: AppStore,
    layout: HomeLayout,
    creative: Boolean,
    onDismiss: () -> Unit,
) {
    // The rows come from HomeLayout.ordered, and the hidden keys are copied into a set for
    // membership checks.
    val order = HomeLayout.ordered(layout)
    val hidden = layout.hidden.toSet()
    // The label lambda is rebuilt only when layout changes, so the dialog gets a stable function
    // between recompositions.
    val label = remember(layout) { { k: String -> layout.label(k) } }
    EditHomeDialog(
        title = "Edit the floor page",
        order = order, hidden = hidden, label = label,
        // Reset only means something if the owner set a layout (or one was ever hidden).
        canReset = layout.mine || layout.hidden.isNotEmpty(),
        resetHint = "Back to the floor's default",
        onSave = if (creative) { order ->
            onDismiss()
            // Plain reordering is offered only when creative is true; otherwise onSave is null.
            store.launch { saveHomeOrder(store, order) }
        } else null,
        onDismiss = onDismiss,
        onSaveLayout = { newOrder, newHidden ->
            onDismiss()
            store.launch { saveHomeOrderHidden(store, newOrder, newHidden) }
        },
        onReset = {
            onDismiss()
            store.launch { resetHomeLayout(store) }
        },
    )
}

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
        // An owner view passes inPage = false, and any other view passes true.
        FacilityPage.Laundry -> LaundryRoomScreen(store, inPage = !owner)
        is FacilityPage.Other -> FacilityComingSoon(page.facility) { store.facilityPage = null }
        is FacilityPage.Hacks -> HacksScreen(
            store, HackFilter.Facility(page.id), { store.facilityPage = null }, back = "Facilities",
        )
        is FacilityPage.Page -> FacilityPageScreen(store, page.facility) { store.facilityPage = null }
        // When owner is false and nothing is open, this renders nothing.
        null -> if (owner) LaundryRoomScreen(store, inPage = false)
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
                FacilitiesPageBody(store, state)
            }
        }
    }
}
