/*
 * Removes the home's safety entry through the store, then reloads.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.StaffHome
import com.welrovio.laundryroom.store.AppStore

internal suspend fun removeSafetyEntry(home: StaffHome, again: () -> Unit, store: AppStore) {
    // Any null link on the way to the id skips the request, but the reload below still runs.
    home.housingNumber?.row?.id?.let { store.act("/api/housing/safety", mapOf("action" to "remove", "id" to it)) }
    again()
}
