/*
 * Suspending action that mutes one board reply by passing its id to store.boardReplyMute.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.BoardReply
import com.welrovio.laundryroom.store.AppStore

internal class ReplyMute(private val store: AppStore, private val reply: BoardReply) {
    suspend operator fun invoke() { store.boardReplyMute(reply.id) }
}
