package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.HmsgThread
import com.welrovio.laundryroom.store.AppStore

/**
 * Sends a resident's reply in a thread of ContactScreen.
 */
internal suspend fun sendThreadReply(store: AppStore, thread: HmsgThread, text: String, onChanged: () -> Unit): Boolean {
    // Same endpoint as a new message, but sends the thread id and no subject.
    val r = store.act("/api/housing/contact", mapOf("id" to thread.id, "text" to text))
    val ok = r != null && r.ok
    // The reload runs only on a non-null, ok result.
    if (ok) onChanged()
    return ok
}
