package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState

import com.welrovio.laundryroom.data.HmsgThread
import com.welrovio.laundryroom.store.AppStore

internal class HousingCloseReopenAction(
    private val store: AppStore,
    private val thread: HmsgThread,
    private val showClosed: MutableState<Boolean>,
    private val reloadState: MutableState<Int>
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Sends the opposite of the shown state: "reopen" when showClosed is true, else "close".
        val action = if (showClosed.value) "reopen" else "close"
        val map = mapOf("action" to action, "id" to thread.id)
        val actionResult = this.store.act(path = "/api/housing/messages", form = map)
        val success = actionResult != null && actionResult.ok
        // showClosed isn't changed here; failure reports nothing and skips the reload.
        if (success) {
            val state = this.reloadState
            state.value = state.value + 1
        }
    }
}
