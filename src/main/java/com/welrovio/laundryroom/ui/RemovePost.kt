/*
 * Suspending action that asks the store to remove one board post, identified by its id.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.BoardPost
import com.welrovio.laundryroom.store.AppStore

private class RemovePost(private val store: AppStore, private val post: BoardPost) {
    suspend operator fun invoke() { store.boardRemove(post.id) }
}
