/*
 * Uses the same announce path as sendAnnouncement, sending only an empty text entry and no other
 * keys.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

// Clears the announcement by posting empty text to the admin announce endpoint.
internal suspend fun clearAnnouncement(store: AppStore) {
    store.adminAct("/api/admin/announce", mapOf("text" to ""))
}
