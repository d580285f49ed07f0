/*
 * Requests a safety reveal from the store, tagging the target kind as "post" and passing its id
 * and reason.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.BoardPost
import com.welrovio.laundryroom.store.AppStore

class PostDialogsSafetyReveal(
    private val store: AppStore,
    private val post: BoardPost,
    private val why: String,
) {
    suspend operator fun invoke() {
        store.safetyReveal("post", post.id, why)
    }
}
