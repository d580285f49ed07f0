/*
 * Holds navigation and placeholder pieces for facility pages. One helper points the shared
 * AppStore at a facility's Hacks page, and a composable shows a facility's name, art and a
 * coming-soon notice with a back control.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.Facility
import com.welrovio.laundryroom.data.FloorTexts
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.FacilityPage

/** Opens hacks for a specific facility. */
internal fun openFacilityHacks(store: AppStore, facility: Facility) {
    // Only the facility id goes into the page state, so the Hacks page must look the facility up
    // again from that id.
    store.facilityPage = FacilityPage.Hacks(facility.id)
}

// ============================================================================
// Coming soon placeholders
// ============================================================================

@Composable
internal fun FacilityComingSoon(facility: Facility, onBack: () -> Unit) {
    val c = Laundry.colors
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // The back row does no navigation itself; whatever the caller passes as onBack decides
        // where "Facilities" leads.
        BackRow("Facilities", onBack)
        ScreenTitle(facility.name)
        Column(
            Modifier.fillMaxWidth().padding(top = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ArtIcon(art = facility.art, size = 64.dp)
            // The message comes from FloorTexts with the facility name filled in, and is centred
            // to match the icon above it.
            Text(
                FloorTexts.comingSoon(facility.name),
                color = c.secondary,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
