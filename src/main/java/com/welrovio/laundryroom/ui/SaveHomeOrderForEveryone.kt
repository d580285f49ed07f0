/*
 * Passes the store an order flagged for everyone; unlike the others, it names no home.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

suspend fun saveHomeOrderForEveryone(store: AppStore, order: List<String>) {
    store.saveHomeOrder(mapOf(
        "order" to order,
        "everyone" to true
    ))
}
