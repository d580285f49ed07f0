package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState
import com.welrovio.laundryroom.store.AppStore

internal class CleaningNoticeSend(
    private val store: AppStore,
    private val to: MutableState<String>,
    private val group: MutableState<Int?>,
    private val text: MutableState<String>,
) {
    suspend fun send() {
        // A group id is only sent when a single group is targeted
        val groupVal = if (to.value == "group") group.value else null
        val ok = store.sendCleaningNotice(to.value, groupVal, text.value)
        // The draft is cleared only on success, so a failed send keeps the text for another try.
        if (ok) {
            text.value = ""
        }
    }
}
