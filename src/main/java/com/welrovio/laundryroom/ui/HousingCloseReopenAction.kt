package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.HmsgThread
import com.welrovio.laundryroom.store.AppStore

/** Closes an open [thread], or reopens one of the closed list ([showClosed]); [onChanged] reloads after an ok answer. */
internal suspend fun toggleThread(store: AppStore, thread: HmsgThread, showClosed: Boolean, onChanged: () -> Unit) {
    // Sends the opposite of the shown state: "reopen" when showClosed is true, else "close".
    val action = if (showClosed) "reopen" else "close"
    val map = mapOf("action" to action, "id" to thread.id)
    val actionResult = store.act(path = "/api/housing/messages", form = map)
    val success = actionResult != null && actionResult.ok
    // Failure reports nothing and skips the reload.
    if (success) onChanged()
}
