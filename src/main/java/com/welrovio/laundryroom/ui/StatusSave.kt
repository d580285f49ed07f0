/*
 * Suspend action that hands a fixed status body to the store's setStatus.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

private class StatusSave(private val store: AppStore, private val body: Map<String, Any?>) : suspend () -> Unit {
    override suspend fun invoke() { store.setStatus(body) }
}
