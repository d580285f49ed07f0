/*
 * Builds an UpdatesList from a decoded key/value map, turning each entry under "updates" into an
 * AppUpdate and each entry under "kinds" into a key/label pair for the composer. Absent fields get
 * fixed fallbacks, so the caller gets a complete object.
 */
package com.welrovio.laundryroom.data

data class UpdatesList(
    val updates: List<AppUpdate>,
    val unread: Int,
    val canPost: Boolean,
    /** Category choices for the composer: [key, label]. Falls back to a
     *  default list when none are sent. */
    val kinds: List<Pair<String, String>>
) {
    companion object {
        fun from(j: Map<String, Any?>): UpdatesList {
            val updates = j.objects("updates").mapNotNull { u ->
                val id = u.int("id") ?: return@mapNotNull null
                AppUpdate(
                    id = id,
                    kind = u.str("kind") ?: "other",
                    kindLabel = u.str("kindLabel") ?: "News",
                    title = u.str("title") ?: "",
                    body = u.str("body")?.takeIf { it.isNotBlank() },
                    version = u.str("version")?.takeIf { it.isNotBlank() },
                    link = u.str("link")?.takeIf { it.startsWith("https://") },
                    at = u.str("at") ?: "",
                    unread = u.bool("unread") ?: false
                )
            }
            val kinds = j.objects("kinds").mapNotNull { k ->
                val key = k.str("key") ?: return@mapNotNull null
                // A kind with no label shows its key as the label, so a key "faq" alone gives
                // "faq" to "faq".
                key to (k.str("label") ?: key)
            }.ifEmpty {
                listOf("version" to "🚀 New version", "feature" to "✨ New feature", "other" to "📣 News")
            }
            return UpdatesList(
                updates = updates,
                unread = j.int("unread") ?: 0,
                canPost = j.bool("canPost") ?: false,
                kinds = kinds
            )
        }
    }
}
