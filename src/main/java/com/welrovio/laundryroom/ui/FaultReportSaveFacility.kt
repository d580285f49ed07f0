/*
 * Saves a fault-report URL for a place by passing the place's id and the URL to the store.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.FaultReport
import com.welrovio.laundryroom.store.AppStore

private suspend fun saveFacilityFault(
    store: AppStore,
    place: FaultReport.Place,
    url: String,
) {
    store.setFacilityFault(place.id, url)
}
