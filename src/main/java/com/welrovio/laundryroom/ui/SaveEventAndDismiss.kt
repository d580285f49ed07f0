/*
 * Saves the event body and calls onDismiss only when the store reports success.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

suspend fun saveEventAndDismiss(
    store: AppStore,
    body: Map<String, Any?>,
    onDismiss: () -> Unit,
) {
    if (store.saveEvent(body)) onDismiss()
}
