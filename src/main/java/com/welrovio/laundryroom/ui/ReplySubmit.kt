/*
 * Suspending reply submission for a post that resets the shared composer states only after the
 * store reports success.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState

import com.welrovio.laundryroom.data.BoardPost
import com.welrovio.laundryroom.store.AppStore

private class ReplySubmit(
    private val store: AppStore,
    private val post: BoardPost,
    private val body: String,
    private val canAnon: Boolean,
    private val anon: MutableState<Boolean>,
    private val text: MutableState<String>,
    private val replying: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Anonymous posting needs both the user's choice and canAnon, so a false canAnon forces a
        // named reply.
        val ok = store.boardReply(post.id, body, anon.value && canAnon)
        // On failure the draft, anon flag and replying state are left as they were.
        if (ok) { text.value = ""; anon.value = false; replying.value = false }
    }
}
