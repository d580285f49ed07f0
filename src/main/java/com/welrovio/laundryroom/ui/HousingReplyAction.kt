package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState

import com.welrovio.laundryroom.data.HmsgThread
import com.welrovio.laundryroom.store.AppStore

internal class HousingReplyAction(
    private val store: AppStore,
    private val thread: HmsgThread,
    private val reloadState: MutableState<Int>
) : suspend (String, String) -> Boolean {
    // The first argument is the reply text; the second one is not used
    override suspend fun invoke(text: String, unused: String): Boolean {
        val map = mapOf("action" to "reply", "id" to thread.id, "text" to text)
        val actionResult = this.store.act(path = "/api/housing/messages", form = map)
        // A null result counts as failure, like one whose ok is false.
        val success = actionResult != null && actionResult.ok
        // Bumping the counter, e.g. 3 to 4, triggers the reload; failures refetch nothing.
        if (success) {
            val state = this.reloadState
            state.value = state.value + 1
        }
        return success
    }
}
