/*
 * send() reads the shared form holders once to build the payload, and clears them only after the
 * store accepts it.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState

import com.welrovio.laundryroom.store.AppStore

// Sends the broadcast form and resets it once the store reports success.
internal class BroadcastSend(
    private val store: AppStore,
    private val template: MutableState<String?>,
    private val title: MutableState<String>,
    private val body: MutableState<String>,
    private val askSafe: MutableState<Boolean>,
    private val guests: MutableState<Boolean>,
    private val chosen: List<String>? = null,
) {
    suspend fun send() {
        val form = broadcastPayload(chosen, template, title, body, askSafe, guests)
        // On false nothing is reset, so the entered text stays in the form.
        if (store.sendBroadcast(form)) {
            template.value = null
            title.value = ""
            body.value = ""
            // Both toggles go back to true, while title and body are emptied.
            askSafe.value = true
            guests.value = true
        }
    }
}
