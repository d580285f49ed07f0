/*
 * Passes the post's id and the given reason to the store's ask-who call, suspending until it
 * returns.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.BoardPost
import com.welrovio.laundryroom.store.AppStore

class PostDialogsAskWho(
    private val store: AppStore,
    private val post: BoardPost,
    private val why: String,
) {
    suspend operator fun invoke() {
        store.boardAskWho(post.id, why)
    }
}
