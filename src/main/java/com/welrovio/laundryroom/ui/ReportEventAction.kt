/*
 * Reports the event to the store by id, forwarding the chosen reason and free-text detail
 * unchanged.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.FloorEvent
import com.welrovio.laundryroom.data.ReportReason
import com.welrovio.laundryroom.store.AppStore

suspend fun reportEventAction(
    store: AppStore,
    event: FloorEvent,
    reason: ReportReason,
    text: String,
) {
    store.reportEvent(event.id, reason, text)
}
