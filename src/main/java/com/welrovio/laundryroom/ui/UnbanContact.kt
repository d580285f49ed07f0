/*
 * Suspends while the store runs an unban action, with the banned entry's id sent as uid.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.AdminSafety
import com.welrovio.laundryroom.store.AppStore

internal suspend fun unbanContact(store: AppStore, b: AdminSafety.Banned) {
    store.adminSafetyAct(mapOf("action" to "unban", "uid" to b.id))
}
