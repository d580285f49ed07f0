package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState
import com.welrovio.laundryroom.data.ProfilesPeek
import com.welrovio.laundryroom.store.AppStore

/** Sends the chosen wish to the server. */
private class WishSender(
    private val store: AppStore,
    private val person: ProfilesPeek.BdayPerson,
    private val pick: MutableState<String>,
    private val burst: MutableState<Int>,
    private val sending: MutableState<Boolean>,
) {
    /** POSTs the wish, bumps `burst` on success, then clears `sending`. */
    suspend operator fun invoke() {
        val params = mapOf("to" to person.id, "wish" to pick.value)
        val r = store.act("/api/birthday/wish", params)
        // A null result or any ok other than true counts as failure and leaves burst unchanged.
        if (r?.ok == true) burst.value += 1
        // Cleared after every returned result, accepted or not.
        sending.value = false
    }
}
