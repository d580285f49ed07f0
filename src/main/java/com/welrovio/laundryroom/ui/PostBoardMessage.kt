/*
 * Posts the board draft through the store, and only on success resets the draft to its defaults.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState

import com.welrovio.laundryroom.store.AppStore

suspend fun postBoardMessage(
    store: AppStore,
    canAnon: Boolean,
    text: MutableState<String>,
    anon: MutableState<Boolean>,
    postVisibility: MutableState<String>
) {
    // The post is sent as anonymous only when the toggle and canAnon are both true.
    val ok = store.boardPost(text.value, anon.value && canAnon, postVisibility.value)
    if (ok) {
        text.value = ""
        anon.value = false
        postVisibility.value = "floor"
    }
}
