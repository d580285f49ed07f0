package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.BoardPost
import com.welrovio.laundryroom.data.ReportReason
import com.welrovio.laundryroom.store.AppStore

internal class PostDialogsReport(
    private val store: AppStore,
    private val post: BoardPost,
    private val reason: ReportReason,
    private val why: String,
    private val onStep: (PostStep?) -> Unit,
) {
    suspend operator fun invoke() {
        // When ok is false, onStep still runs but gets null, so no block offer appears.
        val ok = store.boardReport(post.id, reason, why)
        // After a successful report of a non-anonymous post with a known author, offer to block.
        onStep(if (ok && !post.anon && post.uid != null) PostStep.AlsoBlock(post) else null)
    }
}
