package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.FaultReport
import com.welrovio.laundryroom.store.AppStore

/** Save an edited link for a facility. */
suspend fun saveFacilityFault(store: AppStore, place: FaultReport.Place, url: String) {
    // Only the place's id is passed on, not the rest of the place.
    store.setFacilityFault(place.id, url)
}
