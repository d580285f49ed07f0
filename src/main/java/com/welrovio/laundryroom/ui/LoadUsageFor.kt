/*
 * Suspends while the store loads usage for n, passing n through unchanged.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

suspend fun loadUsageFor(
    store: AppStore,
    n: Int,
) {
    store.loadUsage(n)
}
