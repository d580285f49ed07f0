/*
 * Loads the profile through the store only when none is held, so repeat runs skip reloading.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

import kotlinx.coroutines.CoroutineScope

internal class ProfileLoader(private val store: AppStore) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { if (store.profile == null) store.loadProfile() }
}
