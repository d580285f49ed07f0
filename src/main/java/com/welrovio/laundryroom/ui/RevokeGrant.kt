/*
 * Asks the store to revoke one role grant, sending only that grant's id with the revoke action.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.RolesOverview
import com.welrovio.laundryroom.store.AppStore

// Take a role away.
internal suspend fun revokeGrant(store: AppStore, g: RolesOverview.Grant) {
    store.rolesAct(mapOf("action" to "revoke", "id" to g.id))
}
