/*
 * Deletes a post by passing only its id to the store, suspending until done.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.BoardPost
import com.welrovio.laundryroom.store.AppStore

class PostDialogsDelete(
    private val store: AppStore,
    private val post: BoardPost,
) {
    suspend operator fun invoke() {
        store.boardDelete(post.id)
    }
}
