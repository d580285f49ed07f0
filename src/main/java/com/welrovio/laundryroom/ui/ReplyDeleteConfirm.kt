/*
 * Suspending confirm action that calls store.boardReplyDelete with the id of the reply it holds.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.BoardReply
import com.welrovio.laundryroom.store.AppStore

private class ReplyDeleteConfirm(private val store: AppStore, private val reply: BoardReply) {
    suspend operator fun invoke() { store.boardReplyDelete(reply.id) }
}
