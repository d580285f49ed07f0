package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState
import com.welrovio.laundryroom.store.AppStore

internal class BroadcastPreviewAction(
    private val store: AppStore,
    private val chosen: List<String>,
    private val template: MutableState<String>,
    private val title: MutableState<String>,
    private val body: MutableState<String>,
    private val askSafe: MutableState<Boolean>,
    private val guests: MutableState<Boolean>,
    private val confirm: MutableState<Pair<Int, String>?>,
) {
    suspend operator fun invoke() {
        val data = broadcastPayload(chosen, template, title, body, askSafe, guests)
        val result = store.broadcastPreview(data)
        // A null preview leaves confirm unchanged, so no new confirmation is shown and any earlier
        // one stays.
        if (result != null) confirm.value = result
    }
}
