package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.BoardPost
import com.welrovio.laundryroom.data.ReportReason
import com.welrovio.laundryroom.store.AppStore

/**
 * onStep runs exactly once: AlsoBlock on the block path, otherwise null, including when the report
 * fails.
 */
internal suspend fun reportPost(
    s: AppStore,
    post: BoardPost,
    reason: ReportReason,
    note: String,
    onStep: (PostStep?) -> Unit,
) =
    // After a successful report of a known, non-anonymous author, offer to block them as well.
    if (s.boardReport(post.id, reason, note) && !post.anon && post.uid != null) {
        onStep(PostStep.AlsoBlock(post))
    } else {
        onStep(null)
    }
