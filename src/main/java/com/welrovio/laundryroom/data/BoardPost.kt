package com.welrovio.laundryroom.data

data class BoardPost(
    val id: Int, val anon: Boolean, val name: String?, val text: String,
    val at: String, val mine: Boolean, val uid: String?,
    val reveal: Reveal?, val comments: List<BoardReply> = emptyList(),
    // "pending" or "hidden" while only the author can see the post, null otherwise
    val status: String? = null,
    // Defaults to "floor"
    val visibility: String = "floor",
    val visibilityLog: List<VisibilityChange> = emptyList(),
) {
    data class Reveal(val status: String, val asked: String?, val name: String?)

    /** Banner text for a post only its author can see, null once it's live. */
    val statusLine: String?
        get() = when (status) {
            "pending" -> "Waiting for an admin. Only you can see it for now"
            "hidden" -> "Hidden while an admin looks at it. Only you can see it"
            else -> null
        }

    /** Who to show as the author. Anonymous posts always show "Anonymous". */
    val who: String get() = if (!anon) name ?: "Someone" else "Anonymous"
    val initial: String get() = name?.trim()?.take(1)?.uppercase() ?: "?"

    /** Whether to show a "send an identity request" link on this post. Only for
     *  anonymous posts, only if you are not the author, and only if you have no
     *  request on it or your last one was declined. */
    val canAskWho: Boolean
        get() = anon && !mine && (reveal == null || reveal.status == "declined")

    companion object {
        fun from(j: Map<String, Any?>): BoardPost? {
            // A post with no id or text is dropped as null. Other missing fields fall back to
            // false, "" or null.
            val id = j.int("id") ?: return null
            val text = j.str("text") ?: return null
            // A reveal with no status counts as no request at all, so canAskWho stays true on an
            // anonymous post by someone else.
            val reveal = j.obj("reveal")?.let { r ->
                Reveal(r.str("status") ?: return@let null, r.str("asked"), r.str("name"))
            }
            // Replies that fail to parse are skipped without dropping the post.
            val comments = j.objects("comments").mapNotNull { BoardReply.from(it) }
            return BoardPost(
                id, j.bool("anon") ?: false, j.str("name"), text, j.str("at") ?: "",
                j.bool("mine") ?: false, j.str("uid"), reveal, comments,
                status = j.str("status"),
                visibility = j.str("visibility") ?: "floor",
                visibilityLog = VisibilityChange.list(j),
            )
        }
    }
}
