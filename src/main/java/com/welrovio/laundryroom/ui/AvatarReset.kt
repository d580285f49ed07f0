/*
 * Suspend action that clears the avatar by saving an avatar of kind none.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

internal class AvatarReset(private val store: AppStore) : suspend () -> Unit {
    override suspend fun invoke() { store.saveProfile(mapOf("avatar" to mapOf("kind" to "none"))) }
}
