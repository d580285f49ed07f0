package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.BoardReply

/**
 * Comment 바텀시트의 스텝.
 * 메뉴, Safety hub, 신고, 차단, 제거, mute, 삭제.
 */
internal sealed interface ReplyStep {
    /**
     * Each step carries its reply, so moving between steps keeps the same target; being sealed, a
     * `when` over steps must handle all seven.
     */
    val reply: BoardReply

    data class Menu(override val reply: BoardReply) : ReplyStep

    /** Safety hub. */
    data class Safety(override val reply: BoardReply) : ReplyStep

    data class Report(override val reply: BoardReply) : ReplyStep

    /** 차단 confirm. */
    data class Block(override val reply: BoardReply) : ReplyStep

    /** 제거 confirm. */
    data class Remove(override val reply: BoardReply) : ReplyStep

    /** 사용자 mute confirm. */
    data class Mute(override val reply: BoardReply) : ReplyStep

    /** 삭제 confirm. */
    data class Delete(override val reply: BoardReply) : ReplyStep
}
