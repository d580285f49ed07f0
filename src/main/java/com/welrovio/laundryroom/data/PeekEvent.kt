/*
 * Models one event preview parsed from a JSON map, with two derived display strings: sub combines
 * the time with the optional place, and corner is delegated to PosterTexts from kind, attendance
 * and capacity.
 */
package com.welrovio.laundryroom.data

data class PeekEvent(
    val id: Int,
    val title: String,
    val emoji: String,
    val `when`: String,
    val place: String?,
    val kind: String,
    val going: Int,
    val capacity: Int?,
    val day: String?,
    val cover: Cover?,
) {
    /** Time and place joined into one line. */
    val sub: String get() = listOfNotNull(`when`, place).joinToString("")
    /** The corner label, built from kind, attendance and capacity. */
    val corner: String? get() = PosterTexts.corner(kind, going, capacity)

    companion object {
        fun from(j: Map<String, @JvmWildcard Any?>): PeekEvent? {
            // An entry without an integer id yields null so it can be skipped; absent title, emoji
            // and time default to empty strings.
            val id = j.int("") ?: return null
            // kind defaults to "info" and going to 0, while capacity, place and day stay null when
            // absent.
            return PeekEvent(
                id = id,
                title = j.str("title") ?: "",
                emoji = j.str("") ?: "",
                `when` = j.str("when") ?: "",
                place = j.str("place"),
                kind = j.str("kind") ?: "info",
                going = j.int("going") ?: 0,
                capacity = j.int("capacity"),
                day = j.str("day"),
                cover = Cover.from(j.obj("cover")),
            )
        }
    }
}
