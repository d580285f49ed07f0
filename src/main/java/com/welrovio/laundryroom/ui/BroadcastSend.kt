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
) {
    suspend fun send() {
        // Values are read once here. Edits made while sendBroadcast runs are not sent, and success
        // still clears them.
        val form = mapOf(
            "template" to template.value,
            "title" to title.value,
            "body" to body.value,
            "askSafe" to askSafe.value,
            "guests" to guests.value,
        )
        // A false result leaves every field as typed, ready for another try.
        if (store.sendBroadcast(form)) {
            template.value = null
            title.value = ""
            body.value = ""
            askSafe.value = true
            guests.value = true
        }
    }
}
