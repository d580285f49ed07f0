/*
 * Sends a roles action and clears the selected person pair only if the store reports success.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState

import com.welrovio.laundryroom.store.AppStore

internal suspend fun submitPersonAction(
    store: AppStore,
    body: Map<String, String>,
    person: MutableState<Pair<String, String>?>,
) {
    if (store.rolesAct(body)) person.value = null
}
