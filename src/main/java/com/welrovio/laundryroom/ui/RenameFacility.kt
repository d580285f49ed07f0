package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState
import com.welrovio.laundryroom.data.AdminFacilities
import com.welrovio.laundryroom.store.AppStore

/** Renames a facility to the trimmed name. */
internal suspend fun renameFacility(
    store: AppStore, item: AdminFacilities.Item, name: MutableState<String>
) = store.facilityAdmin(
    mapOf("action" to "rename", "facility" to item.id, "name" to name.value.trim()),
)
