/*
 * Suspends while AppStore.adminAct sends the body map to the admin announce path.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

suspend fun postAnnouncement(store: AppStore, body: Map<String, Any>) {
    store.adminAct("/api/admin/announce", body)
}
