/*
 * Sends the store a withdraw request carrying the sent notice's id, then calls again.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.StaffHome
import com.welrovio.laundryroom.store.AppStore

// Withdraw a submitted notice, then reload.
internal suspend fun withdrawNotice(store: AppStore, sent: StaffHome.Sent, again: () -> Unit) {
    // An exception from act skips the reload.
    store.act("/api/housing/notice/withdraw", mapOf("id" to sent.id)); again()
}
