package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.BoardReply
import com.welrovio.laundryroom.data.ReportReason
import com.welrovio.laundryroom.store.AppStore

/**
 * Reports a reply, then hands the next step or null to onStep.
 */
internal class ReplyReport(
    private val store: AppStore,
    private val reply: BoardReply,
    private val reason: ReportReason,
    private val why: String,
    private val onStep: (ReplyStep?) -> Unit,
) {
    suspend operator fun invoke() {
        val ok = store.boardReplyReport(reply.id, reason, why)
        // Offer blocking the author only after a successful report of a non-anonymous reply
        val next = if (ok && !reply.anon && reply.uid != null) ReplyStep.Block(reply) else null
        // Runs even after a failed report; null means no follow-up step.
        onStep(next)
    }
}
