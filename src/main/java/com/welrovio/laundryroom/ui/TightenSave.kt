/*
 * Suspend action that saves the profile flag tighten set to true.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

internal class TightenSave(private val store: AppStore) : suspend () -> Unit {
    override suspend fun invoke() { store.saveProfile(mapOf("tighten" to true)) }
}
