package com.welrovio.laundryroom.data

/**
 * The moderation overview: what is hidden from view, who is paused from
 * posting, and the log of actions taken.
 */
data class ModerationOverview(
    val hidden: List<Hidden>,
    val mutes: List<Mute>,
    val log: List<Entry>,
) {
    /** One hidden item, with how many times it was reported. */
    data class Hidden(
        val kind: String,
        val id: Int,
        val text: String,
        val who: String,
        val at: String,
        val reports: Int,
    )

    /** One person paused from posting. */
    data class Mute(
        val subject: String,
        val who: String,
        val until: String,
    )

    /**
     * One line in the moderation log. [item] names what was touched, "post" when
     * not given. [note] is shown with a posting pause when present. [appeal] is the
     * state of an appeal: open, upheld or overturned. [appealBy] is who decided it.
     */
    data class Entry(
        val id: Int,
        val at: String,
        val by: String,
        val action: String,
        val item: String,
        val who: String,
        val text: String?,
        val note: String?,
        val appeal: String?,
        val appealBy: String?,
    ) {
        /** One line saying what happened, in plain words. */
        val line: String
            get() = when (action) {
                "hide" -> "Hid ${who}'s $item"
                "restore" -> "Put back ${who}'s $item"
                "mute" -> "Paused ${who}'s posting" + (note?.let { " ($it)" } ?: "")
                "unmute" -> "Ended ${who}'s posting pause"
                "approve" -> "Approved ${who}'s $item"
                "reveal" -> "Revealed who wrote ${who}'s $item (safety)"
                "remove" -> "Removed ${who}'s $item"
                "dismiss" -> "Left ${who}'s $item as it is"
                "reject" -> "Turned down ${who}'s $item"
                "rename" -> "Asked $who to change their name"
                else -> action.replaceFirstChar { it.uppercase() } + ": $who"
            }

        /**
         * The line shown on an appealed entry, or null if it has no known appeal state.
         */
        val appealLine: String?
            get() = when (appeal) {
                "open" -> "Appeal waiting"
                "upheld" -> "Kept on appeal" + (appealBy?.let { " by $it" } ?: "")
                "overturned" -> "Undone on appeal" + (appealBy?.let { " by $it" } ?: "")
                else -> null
            }
    }

    companion object {
        /**
         * Builds the overview from a decoded map. Bad rows are left out, so the result may hold
         * fewer items than the input.
         */
        fun from(j: Map<String, Any?>): ModerationOverview {
            // A hidden item with no kind or no id is dropped rather than failing the whole
            // overview. Its other missing fields become empty strings, and missing reports count
            // as 0.
            val hidden = objects(j, "hidden").mapNotNull { m ->
                val kind = str(m, "kind") ?: return@mapNotNull null
                val id = int(m, "id") ?: return@mapNotNull null
                Hidden(kind, id, str(m, "text").orEmpty(), str(m, "who").orEmpty(),
                    str(m, "at").orEmpty(), int(m, "reports") ?: 0)
            }
            // A mute with no subject is skipped. A missing who or until becomes an empty string.
            val mutes = objects(j, "mutes").mapNotNull { m ->
                val subj = str(m, "subject") ?: return@mapNotNull null
                Mute(subj, str(m, "who").orEmpty(), str(m, "until").orEmpty())
            }
            // A log entry with no id is skipped. mapNotNull keeps the surviving entries in their
            // incoming order.
            val log = objects(j, "log").mapNotNull { m ->
                val id = int(m, "id") ?: return@mapNotNull null
                // A missing action becomes empty, so [Entry.line] falls to its last branch and
                // reads ": who". Missing text, note and appeal stay null, which leaves
                // [Entry.appealLine] null.
                Entry(
                    id, str(m, "at").orEmpty(), str(m, "by").orEmpty(),
                    str(m, "action").orEmpty(), str(m, "item") ?: "post",
                    str(m, "who").orEmpty(), str(m, "text"), str(m, "note"),
                    str(m, "appeal"), str(m, "appealBy"),
                )
            }
            return ModerationOverview(hidden, mutes, log)
        }
    }
}
