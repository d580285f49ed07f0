/*
 * Mutes a single post by id through the store, and the call suspends until it returns.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.BoardPost
import com.welrovio.laundryroom.store.AppStore

class PostDialogsMute(
    private val store: AppStore,
    private val post: BoardPost,
) {
    suspend operator fun invoke() {
        store.boardMute(post.id)
    }
}
