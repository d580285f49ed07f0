/*
 * Sends a write box's text and subject, clears both only when onSend returns true, then clears
 * busy.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState

internal suspend fun writeBoxSend(
    onSend: suspend (String, String) -> Boolean,
    text: MutableState<String>,
    subj: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val sent = onSend(text.value, subj.value)
    if (sent) {
        text.value = ""
        subj.value = ""
    }
    busy.value = false
}
