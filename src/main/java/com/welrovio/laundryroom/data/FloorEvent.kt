package com.welrovio.laundryroom.data

/** One event on a floor's calendar, with the viewer's own involvement in it. */
data class FloorEvent(
    val id: Int,
    val title: String,
    val emoji: String,
    val place: String?,
    val details: String?,
    val `when`: String,
    val kind: String,
    val url: String?,
    val capacity: Int?,
    val organizer: String,
    val mine: Boolean,
    val canEdit: Boolean,
    val started: Boolean,
    val uid: String?,
    val status: String?,
    val going: Int,
    val waitlist: Int,
    val me: String?,
    val myPlace: Int?,
    val people: List<String>,
    val edit: Draft?,

    /** Who can see it; "floor" unless the server says otherwise. */
    val visibility: String = "floor",
    /** The record of changes to the visibility. */
    val visibilityLog: List<VisibilityChange> = emptyList(),

    /** The event's cover, if it has one. */
    val cover: Cover? = null,

    /** The day the calendar files this card under. */
    val day: String? = null,

    /** Whether the day is already gone. */
    val past: Boolean = false
) {
    /** The fields the sheet reopens with when asked to edit. */
    data class Draft(
        val title: String,
        val emoji: String,
        val place: String,
        val details: String,
        val kind: String,
        val url: String,
        val capacity: Int?,
        val date: String,
        val time: String,
        val end: String,
        val cover: String? = null,
        val palette: String = ""
    )

    companion object {
        /** Builds an event off the server's json, or null if its id is missing. */
        fun from(j: Map<String, Any?>): FloorEvent? {
            // Only the id is required. Every other field falls back to a default or null, so an
            // event without an id is dropped whole.
            val id = j.int("id") ?: return null
            // Non-string entries in "people" are skipped, and a missing list becomes empty. Draft
            // fields default to empty strings and "info", so the sheet reopens with blanks instead
            // of nulls.
            return FloorEvent(
                id = id,
                title = j.str("title") ?: "Event",
                emoji = j.str("emoji") ?: "\uD83D\uDCC5",
                place = j.str("place"),
                details = j.str("details"),
                `when` = j.str("when") ?: "",
                kind = j.str("kind") ?: "info",
                url = j.str("url"),
                capacity = j.int("capacity"),
                organizer = j.str("organizer") ?: "Someone",
                mine = j.bool("mine") ?: false,
                canEdit = j.bool("canEdit") ?: false,
                started = j.bool("started") ?: false,
                uid = j.str("uid"),
                status = j.str("status"),
                going = j.int("going") ?: 0,
                waitlist = j.int("waitlist") ?: 0,
                me = j.str("me"),
                myPlace = j.int("myPlace"),
                people = (j.get("people") as? List<*>)?.mapNotNull { it as? String } ?: emptyList(),
                edit = j.obj("edit")?.let { e ->
                    Draft(
                        title = e.str("title") ?: "",
                        emoji = e.str("emoji") ?: "",
                        place = e.str("place") ?: "",
                        details = e.str("details") ?: "",
                        kind = e.str("kind") ?: "info",
                        url = e.str("url") ?: "",
                        capacity = e.int("capacity"),
                        date = e.str("date") ?: "",
                        time = e.str("time") ?: "",
                        end = e.str("end") ?: "",
                        cover = e.str("cover"),
                        palette = e.str("palette") ?: ""
                    )
                },
                visibility = j.str("visibility") ?: "floor",
                visibilityLog = VisibilityChange.list(j),
                cover = Cover.from(j.obj("cover")),
                day = j.str("day"),
                past = j.bool("past") ?: false
            )
        }
    }

    /** What the card shows: the when line, and the place when there is one. */
    val sub: String get() = listOfNotNull(`when`, place).joinToString(" \u00b7 ")

    /** The badge on the card's corner. */
    val corner: String? get() = when {
        // Order matters: a pending or hidden status outranks the viewer's own "going" answer, and
        // only when none of these apply does the kind-based badge show.
        status == "pending" -> "Waiting"
        status == "hidden" -> "Hidden"
        me == "going" -> "Going \u2713"
        else -> PosterTexts.corner(kind, going, capacity)
    }

    /** Whether a capacity-limited event has no places left. */
    val isFull: Boolean
        get() = capacity?.let { going >= it } == true

    /** The count of people going for signups, null for other kinds. */
    val countLine: String? get() = if (kind != "signup") null else
        buildString {
            // With a capacity of 10 and 7 going this reads "7 of 10 places taken". Without a
            // capacity it is just "7 going".
            append(capacity?.let { "$going of $it places taken" } ?: "$going going")
            // The waiting part appears only when the waitlist count is above zero.
            if (waitlist > 0) append(" \u00b7 $waitlist waiting")
            if (people.isNotEmpty()) {
                // At most eight names are listed. With 11 people the line ends with the eighth
                // name followed by " and 3 more".
                append(": ${people.take(8).joinToString(", ")}")
                if (people.size > 8) append(" and ${people.size - 8} more")
            }
        }

    /** The extra status line for a pending or hidden event. */
    val statusLine: String? get() = when (status) {
        "pending" -> "Waiting for an admin to approve it. Only you see it"
        "hidden" -> "Hidden while an admin looks at it. Only you see it"
        else -> null
    }
}
