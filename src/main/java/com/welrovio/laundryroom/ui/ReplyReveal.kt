/*
 * Suspending action that calls store.safetyReveal with the kind "reply", this reply's id and the
 * reason text why.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.BoardReply
import com.welrovio.laundryroom.store.AppStore

internal class ReplyReveal(private val store: AppStore, private val reply: BoardReply, private val why: String) {
    suspend operator fun invoke() { store.safetyReveal("reply", reply.id, why) }
}
