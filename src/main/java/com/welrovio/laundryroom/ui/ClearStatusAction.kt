/*
 * Invoking it suspends while the store gets a map holding only clear=true.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

/** Clears the current status. */
class ClearStatusAction(private val store: AppStore) {
    suspend operator fun invoke() {
        store.setStatus(mapOf("clear" to true))
    }
}
