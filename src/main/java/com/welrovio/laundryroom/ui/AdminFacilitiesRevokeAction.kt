/*
 * Revokes one access entry by suspending on store.facilityAdmin with action "revoke" and the
 * entry's id.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.AdminFacilities
import com.welrovio.laundryroom.store.AppStore

class AdminFacilitiesRevokeAction(
    private val store: AppStore,
    private val access: AdminFacilities.Access,
) {
    suspend operator fun invoke() {
        store.facilityAdmin(mapOf("action" to "revoke", "id" to access.id))
    }
}
