/*
 * Reads the broadcast form's current state values into a map and hands it to the store's preview
 * call. Any non-null answer goes into the confirm state, which holds a count and a text. The class
 * keeps the state references and runs these steps when invoked, and sendBroadcast builds one and
 * invokes it at once.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState
import com.welrovio.laundryroom.store.AppStore

internal class BroadcastPreviewAction(
    private val store: AppStore,
    private val chosen: List<String>?,
    private val template: MutableState<String?>,
    private val title: MutableState<String>,
    private val body: MutableState<String>,
    private val askSafe: MutableState<Boolean>,
    private val guests: MutableState<Boolean>,
    private val confirm: MutableState<Pair<Int, String>?>,
) {
    suspend operator fun invoke() {
        val data = broadcastPayload(chosen, template, title, body, askSafe, guests)
        val result = store.broadcastPreview(data)
        // A null answer leaves confirm untouched.
        if (result != null) confirm.value = result
    }
}

/** The broadcast form as the server takes it: the floors only when some were chosen. */
internal fun broadcastPayload(
    chosen: List<String>?,
    template: MutableState<String?>,
    title: MutableState<String>,
    body: MutableState<String>,
    askSafe: MutableState<Boolean>,
    guests: MutableState<Boolean>,
): Map<String, Any?> = buildMap {
    // A null template is still written, so the key is present with a null value.
    put("template", template.value)
    put("title", title.value)
    put("body", body.value)
    put("askSafe", askSafe.value)
    put("guests", guests.value)
    // An empty chosen list is not null, so it is still sent as an empty floors list.
    if (chosen != null) put("floors", chosen)
}

/** The first step of sending: the server counts the recipients, and [confirm] asks the sender. */
internal suspend fun sendBroadcast(
    store: AppStore,
    chosen: List<String>?,
    template: MutableState<String?>,
    title: MutableState<String>,
    body: MutableState<String>,
    askSafe: MutableState<Boolean>,
    guests: MutableState<Boolean>,
    confirm: MutableState<Pair<Int, String>?>,
) = BroadcastPreviewAction(store, chosen, template, title, body, askSafe, guests, confirm)()
