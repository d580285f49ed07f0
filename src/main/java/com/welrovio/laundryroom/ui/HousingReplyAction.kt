package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.HmsgThread
import com.welrovio.laundryroom.store.AppStore

/** Staff's reply [text] in [thread]; [onChanged] reloads the list after an ok answer. */
internal suspend fun sendHousingReply(store: AppStore, thread: HmsgThread, text: String, onChanged: () -> Unit): Boolean {
    val map = mapOf("action" to "reply", "id" to thread.id, "text" to text)
    val actionResult = store.act(path = "/api/housing/messages", form = map)
    // A null result counts as failure, like one whose ok is false.
    val success = actionResult != null && actionResult.ok
    // Failures refetch nothing.
    if (success) onChanged()
    return success
}
