/*
 * Suspends while AppStore.adminAct sends the body map to the admin members floor path.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

suspend fun postGuestFloor(store: AppStore, body: Map<String, Any>) {
    store.adminAct("/api/admin/members/floor", body)
}
