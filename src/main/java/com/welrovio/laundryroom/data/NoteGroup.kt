package com.welrovio.laundryroom.data

/**
 * How the Notifications page folds its list — one card per group.
 *
 * Unknown kinds belong to no group and render ungrouped.
 */
enum class NoteGroup(val kinds: Set<String>) {
    Posts(setOf("reply")),
    Events(setOf("event", "eventsignup", "eventremind")),
    Cleaning(setOf("cleaning", "cleaningday")),
    ;

    /**
     * Uses n as given, with no singular wording.
     */
    fun title(n: Int): String = when (this) {
        Posts -> "$n new replies to your posts"
        Events -> "$n event updates"
        Cleaning -> "$n cleaning team updates"
    }

    /**
     * Declaration order decides: a kind listed in two groups folds into the first.
     */
    companion object {
        /** The group a kind folds into, or null = renders ungrouped. */
        fun of(kind: String?): NoteGroup? =
            if (kind == null) null else entries.firstOrNull { kind in it.kinds }
    }
}
