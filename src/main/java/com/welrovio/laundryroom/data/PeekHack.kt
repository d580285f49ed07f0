/*
 * Turns one hacks-feed entry from a JsonMap into a PeekHack through the companion's from, which
 * rejects entries lacking an id and fills defaults for icon, title and today.
 */
package com.welrovio.laundryroom.data

/**
 * One item of the hacks feed as shown in the peek:
 * {id,icon,title,category,facility,cover,today}.
 */
data class PeekHack(
    val id: Int,
    val icon: String,
    val title: String,
    val category: String?,
    val facility: String?,
    val cover: Cover?,
    val today: Boolean,
) {
    companion object {
        fun from(j: JsonMap): PeekHack? {
            // Without an id the whole item yields null; every other field has a fallback or may
            // stay null.
            val id = j.int("id") ?: return null
            return PeekHack(
                id = id,
                icon = j.str("icon") ?: "💡",
                title = j.str("title").orEmpty(),
                category = j.str("category"),
                facility = j.str("facility"),
                cover = Cover.from(j.obj("cover")),
                today = j.bool("today") ?: false,
            )
        }
    }
}
