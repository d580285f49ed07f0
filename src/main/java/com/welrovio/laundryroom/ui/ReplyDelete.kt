/*
 * Suspending action that deletes one board reply by passing its id to store.boardReplyDelete.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.BoardReply
import com.welrovio.laundryroom.store.AppStore

internal class ReplyDelete(private val store: AppStore, private val reply: BoardReply) {
    suspend operator fun invoke() { store.boardReplyDelete(reply.id) }
}
