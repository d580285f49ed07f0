/*
 * Lays out the Facilities screen: a title row, the offline line, the floor note, then one card per
 * facility. Ready facilities share one laundry summary, built from the machines and a time tick.
 * Tapping a card sets the store's facility page to the route the store builds for that facility.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welrovio.laundryroom.data.FloorTexts
import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.store.AppStore

@Composable
internal fun FacilitiesContent(store: AppStore, state: LaundryState) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ScreenTitle("Facilities", Modifier.weight(1f))
        // The fault-report button appears only when the state carries a report.
        state.faultReport?.let {
            Box(Modifier.padding(top = 12.dp), contentAlignment = Alignment.TopStart) {
                FaultReportButton(store, it)
            }
        }
    }
    OfflineLine(store)
    FloorNoteCard(store)
    val tick = rememberNow()
    // Summary and attention flag are computed once from the machines and reused for every ready card.
    val (laundrySub, laundryReady) = FloorTexts.laundrySummary(state.machines, tick)
    for (facility in state.facilityList) {
        key(facility.id) {
            // A facility that is not ready reads "Coming soon". A positive hacks count is then
            // appended after " · ", as its FloorTexts text.
            var sub = if (facility.ready) laundrySub else "Coming soon"
            if (facility.hacks > 0) sub = "$sub · ${FloorTexts.hacks(facility.hacks)}"
            // Attention is raised only when the facility is ready and the laundry summary also
            // flags it.
            FloorCard(
                facility.name, sub,
                attention = facility.ready && laundryReady,
                onClick = { store.facilityPage = store.facilityRoute(facility) },
            ) { ArtIcon(facility.art, 34.dp) }
        }
    }
}
