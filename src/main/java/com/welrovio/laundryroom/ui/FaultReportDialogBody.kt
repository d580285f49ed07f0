/*
 * Builds the body of a fault-report dialog as a scrollable column of rows, each offering a way to
 * report a problem: one row per facility, the user's own room when allowed, a building repairs
 * row, and a post-to-incidents row. Each row's buttons come from helper composables whose results
 * are invoked at once with the trailing (). The editing and confirmRemove states are passed in
 * from the caller, so they outlive recompositions of this body.
 */
package com.welrovio.laundryroom.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.FaultReport
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.AppTab
import com.welrovio.laundryroom.store.FloorPage

@Composable
fun FaultReportDialogBody(
    report: FaultReport?,
    store: AppStore,
    colors: LaundryColors,
    handler: UriHandler,
    editing: MutableState<FaultReport.Place?>,
    context: Context,
    confirmRemove: MutableState<Boolean>,
    onClose: () -> Unit,
) {
    // With no report, only this placeholder shows, with no rows and no safety note.
    if (report == null) {
        Text("Nothing to report to yet.")
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.verticalScroll(rememberScrollState()),
        ) {
            for (place in report.facilities) {
                // Keying by facility id keeps each row's composition state attached to its
                // facility when the list is reordered or shrinks.
                key(place.id) {
                    // A facility type missing from FAC_EMOJI falls back to the building icon.
                    FaultRow(
                        FAC_EMOJI[place.type] ?: "🏢", place.name,
                        if (place.url != null) "Opens its fault report" else "No link yet"
                    ) {
                        FaultReportPlaceButtons(place, report, handler, editing)()
                    }
                }
            }
            if (report.canSetRoom) {
                // The title appends the room number when known, so roomNo 214 gives "My room 214",
                // and a null roomNo gives just "My room".
                FaultRow(
                    "🛏️", "My room" + (report.roomNo?.let { " $it" } ?: ""),
                    if (report.room != null) "Only you see this link"
                    else "Scan the Fault report QR code in your room once"
                ) {
                    FaultReportRoomButtons(report, handler, store, context, confirmRemove)()
                }
            }
            // Repairs shows when the building has a link or a phone number to offer.
            if (report.url != null || report.phone != null)
                FaultRow("🔧", "Repairs", "Anything else in the building") { FaultReportUrlButtons(report, handler)() }
            // Points to the incidents board, only where posting is allowed and never for an observer.
            val state = store.state
            // Comparing with true treats a null state or null incidents section as not allowed.
            if (state?.incidents?.canAdd == true && !store.isObserver) {
                FaultRow(
                    "📢", "Tell the floor",
                    "Post it in Incidents, so others know and can help"
                ) { tellFloorLink(onClose, store) }
            }
            Text(
                "Something dangerous, like a fire or a flood? Call 112, then tell your RA from the Safety page.",
                color = colors.secondary,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
        }
    }
}

/** Closes the dialog and opens the floor's Incidents page, where the fault is posted. */
@Composable
private fun tellFloorLink(onClose: () -> Unit, store: AppStore) = OutlinePillButton("Post", {
    // The dialog is dismissed first, then the store switches to the Floor tab and its Incidents
    // page.
    onClose()
    store.tab = AppTab.Floor
    store.floorPage = FloorPage.Incidents
})
