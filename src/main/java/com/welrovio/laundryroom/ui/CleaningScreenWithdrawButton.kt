/*
 * Shows an outlined pill button that sends the "answer" cleaning action with this request's id and
 * "withdraw", run inside store.launch.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.Composable
import com.welrovio.laundryroom.data.CleaningState
import com.welrovio.laundryroom.store.AppStore

// Withdraws an open cleaning request.
internal class CleaningScreenWithdrawButton(private val store: AppStore, private val request: CleaningState.Request) {
    @Composable
    operator fun invoke() {
        // The button is disabled whenever store.isBusy is true, the same rule the "Cover it"
        // button follows.
        OutlinePillButton(
            text = "Withdraw",
            onClick = { store.launch { store.cleaningAct("answer", mapOf("id" to request.id, "action" to "withdraw")) } },
            enabled = !store.isBusy,
        )
    }
}
