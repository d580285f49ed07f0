/*
 * Builds the board's settings, the viewer's flags and the post list from a parsed JSON map, giving
 * each field a default when its key is absent.
 */
package com.welrovio.laundryroom.data

data class MessageBoard(
    val on: Boolean,
    val anon: Boolean,
    val max: Int,
    val perDay: Int,
    val isAdmin: Boolean,
    val setup: String?,
    val muted: Int,
    val posts: List<BoardPost>,
    val replies: Boolean = false,
    val replyMax: Int = 300,
    val mutedUntil: String? = null,
    val isDev: Boolean = false,
) {
    companion object {
        /**
         * Missing keys fall back to false, muted 0, max 500, perDay 5 and replyMax 300; a blank
         * setup or mutedUntil becomes null, and any post for which BoardPost.from returns null is
         * dropped.
         */
        fun from(j: Map<String, Any?>): MessageBoard = MessageBoard(
            on = j.bool("on") ?: false,
            anon = j.bool("anon") ?: false,
            max = j.int("max") ?: 500,
            perDay = j.int("perDay") ?: 5,
            isAdmin = j.bool("isAdmin") ?: false,
            setup = j.str("setup")?.takeIf { it.isNotBlank() },
            muted = j.int("muted") ?: 0,
            posts = j.objects("posts").mapNotNull { BoardPost.from(it) },
            replies = j.bool("replies") ?: false,
            replyMax = j.int("replyMax") ?: 300,
            mutedUntil = j.str("mutedUntil")?.takeIf { it.isNotBlank() },
            isDev = j.bool("isDev") ?: false,
        )
    }
}
