/*
 * Passes the store one map holding the "floor" home's order and hidden lists, as given.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

suspend fun saveHomeLayout(store: AppStore, order: List<String>, hidden: List<String>) {
    store.saveHomeOrder(mapOf(
        "home" to "floor",
        "order" to order,
        "hidden" to hidden
    ))
}
