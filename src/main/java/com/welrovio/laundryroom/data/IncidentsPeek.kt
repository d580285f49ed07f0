package com.welrovio.laundryroom.data

/** Incidents summary: open and waiting counts, per-facility counts and the latest report. */
data class IncidentsPeek(
    val open: Int,
    val waiting: Int,
    val canAdd: Boolean,
    val byFacility: Map<String, Int>,
    val latest: Latest?,
) {
    data class Latest(val id: Int, val emoji: String, val title: String, val where: String?, val at: String)
    /**
     * Subtitle line: the empty-state nudge or the open-count line, paired with
     * whether it is the empty state.
     */
    val subtitle: Pair<String, Boolean> get() { // (text, isEmptyState)
        /**
         * Waiting incidents count toward the open total: open 2 and waiting 1 gives "3 open · 1
         * waiting for a check".
         */
        val total = open + waiting
        return when {
            // Both counts default to 0 when absent, so a response without them shows this nudge.
            total == 0 -> "Nothing open. Something broken? Report it." to true
            waiting > 0 -> "$total open · $waiting waiting for a check" to false
            else -> "$total open" to false
        }
    }

    companion object {
        /**
         * Missing counts become 0 and canAdd becomes false. A latest entry without a numeric id is
         * dropped, and it falls back to a flag emoji and empty title and time.
         */
        fun from(j: JsonMap) = IncidentsPeek(
            open = j.int("open") ?: 0,
            waiting = j.int("waiting") ?: 0,
            canAdd = j.bool("canAdd") ?: false,
            // Non-numeric counts are skipped.
            byFacility = (j.obj("byFacility") ?: emptyMap())
                .mapNotNull { (k, v) -> (v as? Number)?.let { k to it.toInt() } }.toMap(),
            latest = j.obj("latest")?.let { l ->
                l.int("id")?.let { id ->
                    Latest(id, l.str("emoji") ?: "🚩", l.str("title") ?: "", l.str("where"), l.str("at") ?: "")
                }
            }
        )
    }
}
