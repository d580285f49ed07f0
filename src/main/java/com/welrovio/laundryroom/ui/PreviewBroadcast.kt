/*
 * Sends the form's current values to the store as a map keyed by field name to get a preview. A
 * non-null Pair result is written to confirm for the caller to show. A null result leaves confirm
 * as it was.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState

import com.welrovio.laundryroom.store.AppStore

suspend fun previewBroadcast(
    store: AppStore,
    template: MutableState<String>,
    title: MutableState<String>,
    body: MutableState<String>,
    askSafe: MutableState<Boolean>,
    guests: MutableState<Boolean>,
    confirm: MutableState<Pair<Int, String>?>
) {
    val result = store.broadcastPreview(
        mapOf(
            "template" to template.value,
            "title" to title.value,
            "body" to body.value,
            "askSafe" to askSafe.value,
            "guests" to guests.value
        )
    )
    result?.let {
        confirm.value = it
    }
}
