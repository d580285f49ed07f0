package com.welrovio.laundryroom.data

/**
 * The laundry room's hours: an optional "now" banner, the week being viewed, optionally the week
 * that follows, plus editor material for those who may change the hours.
 */
data class HoursBlock(
    val set: Boolean,
    val now: HoursNow?,
    val thisWeek: Week?,
    val nextWeek: Week?,
    val info: Info,
    val canEdit: Boolean,
    val template: List<String>,
    val weeks: List<EditWeek>,
    val thisWeekKey: String?,
    /** The furthest week the editor will page to; 52 when the server sends none. */
    val maxWeek: Int,
) {
    /** The laundry room's details (place, phone, email, link, note); any may be absent. */
    data class Info(
        val place: String?,
        val phone: String?,
        val email: String?,
        val url: String?,
        val about: String?,
    ) {
        /**
         * Null and "" both count as absent, but a whitespace-only value such as " " makes the info
         * non-empty.
         */
        val isEmpty: Boolean
            get() = listOf(place, phone, email, url, about).all { it.isNullOrEmpty() }
    }

    /** A dated week: its key, label, date range, optional note and its days. */
    data class Week(
        val key: String,
        val label: String,
        val from: String,
        val to: String,
        val changed: Boolean,
        val note: String?,
        val days: List<Day>,
    )

    /**
     * One day of a week. `ranges` is null when the server sent no list for the day.
     */
    data class Day(
        val key: String,
        val day: String,
        val date: String,
        val today: Boolean,
        val past: Boolean,
        val ranges: List<String>?,
        val closed: Boolean,
        val changed: Boolean,
    )

    /** A week as the editor carries it; a day that is not a string is kept as null. */
    data class EditWeek(val key: String, val label: String, val note: String?, val days: List<String?>)

    companion object {
        /**
         * A null map gives a null week. A day without a key takes its index ("0", "1", ...) as
         * key. Only string entries of ranges are kept, and a ranges value that is not a list gives
         * null.
         */
        private fun week(w: Map<String, Any?>?) = w?.let {
            Week(
                key = it.str("key") ?: "",
                label = it.str("label") ?: "",
                from = it.str("from") ?: "",
                to = it.str("to") ?: "",
                changed = it.bool("changed") ?: false,
                note = it.str("note")?.ifBlank { null },
                days = it.objects("days").mapIndexed { i, d ->
                    Day(
                        key = d.str("key") ?: i.toString(),
                        day = d.str("day") ?: "",
                        date = d.str("date") ?: "",
                        today = d.bool("today") ?: false,
                        past = d.bool("past") ?: false,
                        ranges = (d["ranges"] as? List<*>)?.filterIsInstance<String>(),
                        closed = d.bool("closed") ?: false,
                        changed = d.bool("changed") ?: false,
                    )
                },
            )
        }

        fun from(j: Map<String, Any?>): HoursBlock {
            // A missing "info" object still yields an Info with every field null, so info is never
            // null.
            val wIn = j.obj("info")
            // An empty template list becomes seven "Closed" days, and blank week notes become
            // null.
            return HoursBlock(
                set = j.bool("set") ?: false,
                now = j.obj("now")?.let { HoursNow.from(it) },
                thisWeek = week(j.obj("thisWeek")),
                nextWeek = week(j.obj("nextWeek")),
                info = Info(
                    wIn?.str("place"),
                    wIn?.str("phone"),
                    wIn?.str("email"),
                    wIn?.str("url"),
                    wIn?.str("about"),
                ),
                canEdit = j.bool("canEdit") ?: false,
                template = j.strs("template").ifEmpty { List(7) { "Closed" } },
                weeks = j.objects("weeks").mapNotNull { w ->
                    val key = w.str("key") ?: return@mapNotNull null
                    // Weeks without a string key are skipped. The label falls back to the key, and
                    // non-string days become null rather than being dropped, so each day keeps its
                    // position.
                    EditWeek(
                        key = key,
                        label = w.str("label") ?: key,
                        note = w.str("note")?.ifBlank { null },
                        days = (w["days"] as? List<*>)?.map { it as? String } ?: emptyList(),
                    )
                },
                thisWeekKey = j.str("thisWeekKey"),
                maxWeek = j.int("maxWeek") ?: 52,
            )
        }
    }
}
