/*
 * Reads an unread count and the post permission from a map, plus the title and kind label of the
 * "latest" object; both stay null when that object is absent.
 */
package com.welrovio.laundryroom.data

data class UpdatesPeek(
    val unread: Int,
    val latestTitle: String?,
    val latestKind: String?,
    val canPost: Boolean
) {
    companion object {
        fun from(j: Map<String, Any?>): UpdatesPeek {
            val latest = j.obj("latest")
            return UpdatesPeek(
                unread = j.int("unread") ?: 0,
                latestTitle = latest?.str("title"),
                latestKind = latest?.str("kindLabel"),
                canPost = j.bool("canPost") ?: false
            )
        }
    }
}
