/*
 * Shows a filled pill button that, when tapped, asks the store to answer this request's id with
 * the "accept" action inside store.launch.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.Composable
import com.welrovio.laundryroom.data.CleaningState
import com.welrovio.laundryroom.store.AppStore

// Accepts a cleaning request on the requester's behalf.
internal class CleaningScreenCoverButton(private val store: AppStore, private val request: CleaningState.Request) {
    @Composable
    operator fun invoke() {
        // The button is disabled whenever store.isBusy is true and enabled again when it clears.
        PillButton(
            text = "Cover it",
            onClick = { store.launch { store.cleaningAct("answer", mapOf("id" to request.id, "action" to "accept")) } },
            enabled = !store.isBusy,
        )
    }
}
