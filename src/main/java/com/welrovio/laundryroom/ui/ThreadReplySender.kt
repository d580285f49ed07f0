package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState

import com.welrovio.laundryroom.data.HmsgThread
import com.welrovio.laundryroom.store.AppStore

/**
 * Extracted reply sender lambda for a thread in ContactScreen.
 */
private class ThreadReplySender(
  private val store: AppStore,
  private val thread: HmsgThread,
  private val reload: MutableState<Int>,
) {
  suspend operator fun invoke(text: String, subject: String): Boolean {
    // Same endpoint as a new message, but sends the thread id and no subject.
    val r = store.act("/api/housing/contact", mapOf("id" to thread.id, "text" to text))
    val ok = r != null && r.ok
    // Reload is bumped only on a non-null, ok result.
    if (ok) reload.value = reload.value + 1
    return ok
  }
}
