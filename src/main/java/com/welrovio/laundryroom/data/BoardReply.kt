/*
 * Holds one reply to a board post; from builds it from a string-keyed map, giving null when id or
 * text is missing, and BoardPost.from drops such replies.
 */
package com.welrovio.laundryroom.data

data class BoardReply(
    val id: Int, val anon: Boolean, val name: String?, val text: String,
    val at: String, val mine: Boolean, val uid: String?, val op: Boolean,
) {
    val who: String get() = if (!anon) name ?: "Someone" else "Anonymous"
    /**
     * A blank name trims to empty, so this gives an empty string rather than "?".
     */
    val initial: String get() = name?.trim()?.take(1)?.uppercase() ?: "?"

    companion object {
        fun from(j: Map<String, Any?>): BoardReply? {
            val id = j.int("id") ?: return null
            val text = j.str("text") ?: return null
            return BoardReply(
                id, j.bool("anon") ?: false, j.str("name"), text, j.str("at") ?: "",
                j.bool("mine") ?: false, j.str("uid"), j.bool("op") ?: false,
            )
        }
    }
}
