package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.AdminFacilities
import com.welrovio.laundryroom.store.AppStore

/** Sets the fault report link of a facility. */
internal suspend fun reportFault(
    store: AppStore, item: AdminFacilities.Item, url: String
) = store.setFacilityFault(item.id, url)
