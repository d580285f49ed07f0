/*
 * Passes the store a "floor" home entry flagged reset, carrying no order.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

suspend fun resetHomeLayout(store: AppStore) {
    store.saveHomeOrder(mapOf(
        "home" to "floor",
        "reset" to true
    ))
}
