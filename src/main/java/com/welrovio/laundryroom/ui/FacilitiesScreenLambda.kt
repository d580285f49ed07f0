/*
 * Builds the facilities screen: a title row with an optional fault-report button, then the offline
 * line and floor note, then one card per facility. Each card's detail text comes from the first
 * source that matches: a ready laundry summary, the facility status, its opening hours, or a
 * fallback. Hack, open-incident and floor suffixes are then added, joined by " · ". Tapping a card
 * asks the store to open that facility's page.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrovio.laundryroom.data.FloorTexts
import com.welrovio.laundryroom.data.tr
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.data.LaundryState

class FacilitiesScreenLambda(
    private val store: AppStore,
    private val state: LaundryState
) {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            ScreenTitle("Facilities", Modifier.weight(1f))
            
            // The padded button appears only when the state carries a fault report, and that
            // report is passed to it.
            state.faultReport?.let {
                Box(
                    modifier = Modifier.padding(top = 12.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    FaultReportButton(store, it)
                }
            }
        }
        
        OfflineLine(store)
        FloorNoteCard(store)

        val now = rememberNow()
        // Summary line for the ready laundry card and whether it counts as ready.
        val (laundrySummary, laundrySummaryReady) = FloorTexts.laundrySummary(state.machines, now)

        // key(facility.id) ties each card's remembered values to its facility, so reordering the
        // list keeps each click handler with the right facility.
        state.facilityList.forEach { facility ->
            key(facility.id) {
                val status = facility.status
                val hours = facility.hours

                val rawDetail: String
                val ready: Boolean
                
                // Branch order matters: a ready laundry facility uses the shared summary even if
                // it also has a status or hours, and status wins over hours.
                if (facility.isLaundry && facility.ready) {
                    rawDetail = laundrySummary
                    ready = laundrySummaryReady
                } else if (status != null) {
                    ready = status.tone == "good"
                    // For example, count 3 with tone "good" gives "All 3 ready". A count of 1
                    // falls through to the emoji and name plus the label, or to the label alone
                    // when both emoji and name are null.
                    rawDetail = if (status.count > 1 && status.tone == "good") {
                        tr("All ${status.count} ready")
                    } else {
                        val icon = listOfNotNull(status.emoji, status.name).joinToString(" ")
                        val title = tr(status.label)
                        if (icon.isBlank()) title else "$icon \u00b7 $title"
                    }
                } else if (hours != null) {
                    ready = hours.open
                    val title = tr(hours.label)
                    // The translated label is followed by " · " and the translated detail only
                    // when the detail is non-null.
                    rawDetail = "$title${hours.detail?.let { " \u00b7 ${tr(it)}" } ?: ""}"
                } else {
                    // Facilities with neither status nor hours never show as ready.
                    ready = false
                    rawDetail = if (facility.ready) "Open it to see more" else "Coming soon"
                }
                
                var detail = rawDetail
                if (facility.hacks > 0) {
                    detail += " \u00b7 ${FloorTexts.hacks(facility.hacks)}"
                }

                // Append the count of open incidents for this facility, if any.
                val incidents = state.incidents
                // A null incidents object or a missing entry counts as zero, so no suffix is
                // added.
                val openForThis = incidents?.byFacility?.get(facility.id) ?: 0
                if (openForThis > 0) {
                    // 1 yields "1 open incident" and 2 yields "2 open incidents".
                    detail += " \u00b7 ${openForThis} open incident${if (openForThis == 1) "" else "s"}"
                }
                
                val floorLabel = facility.floorLabel
                if (floorLabel != null) {
                    detail += " \u00b7 ${tr(floorLabel)}"
                }

                FloorCard(
                    title = facility.name,
                    detail = detail,
                    ready = ready,
                    onClick = remember(store, facility) {
                        {
                            // The remembered lambda is rebuilt only when store or facility
                            // changes. It asks the store for the facility's route and opens that
                            // page.
                            store.setFacilityPage(store.facilityRoute(facility))
                        }
                    },
                    actions = { FacilityDetail(facility) }
                )
            }
        }
    }
}
