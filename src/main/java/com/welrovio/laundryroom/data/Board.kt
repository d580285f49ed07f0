/*
 * Builds a nested board of hours and their cells from a decoded key-value map, filling absent
 * fields with defaults so callers always get non-null lists and labels.
 */
package com.welrovio.laundryroom.data

// Hours outermost, units as cells within each hour.
data class Board(
    val day: String,
    val label: String,
    val hours: List<Hour>
) {
    /**
     * Hour entries whose "h" value cannot be read as an integer never reach this type, because
     * parsing skips them.
     */
    data class Hour(val h: Int, val label: String, val end: String, val cells: List<Cell>)

    /**
     * Wire keys differ from field names: "s" feeds slot, "id" feeds bookingId and "self" feeds
     * isSelf, and any missing flag becomes false.
     */
    data class Cell(
        val n: Int,
        val slot: Slot,
        val name: String?,
        val bookingId: Int?,
        val used: Boolean,
        val off: Boolean,
        val isSelf: Boolean,
        val uid: String? = null,
        val blocked: Boolean = false,
    )

    companion object {
        /**
         * An absent day takes fallbackDay, and a uid of "" is stored as null. A cell lacking "n"
         * is dropped, but its hour is kept.
         */
        fun from(j: Map<String, Any?>, fallbackDay: String) = Board(
            day = j.str("day") ?: fallbackDay,
            label = j.str("label").orEmpty(),
            hours = j.objects("hours").mapNotNull { h ->
                Hour(
                    h = h.int("h") ?: return@mapNotNull null,
                    label = h.str("label").orEmpty(),
                    end = h.str("end").orEmpty(),
                    cells = h.objects("cells").mapNotNull { c ->
                        Cell(
                            n = c.int("n") ?: return@mapNotNull null,
                            slot = Slot.from(c.str("s")),
                            name = c.str("name"),
                            bookingId = c.int("id"),
                            used = c.bool("used") ?: false,
                            off = c.bool("off") ?: false,
                            isSelf = c.bool("self") ?: false,
                            uid = c.str("uid")?.takeIf { it.isNotEmpty() },
                            blocked = c.bool("blocked") ?: false
                        )
                    }
                )
            }
        )
    }
}
