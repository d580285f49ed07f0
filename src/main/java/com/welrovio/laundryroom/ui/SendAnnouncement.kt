/*
 * Hands the caller's announcement map, unchanged and in insertion order, to the store's admin
 * action.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

// Posts the announcement body to the admin announce endpoint.
internal suspend fun sendAnnouncement(store: AppStore, body: LinkedHashMap<String, Any?>) {
    store.adminAct("/api/admin/announce", body)
}
