package com.welrovio.laundryroom.data

/**
 * One maintenance board card, parsed from its JSON object. Keyed by [id];
 * an entry without one is skipped.
 */
data class MaintTask(
    val id: Int,
    val emoji: String?,
    val name: String,
    /** Null when the hint is missing or blank. */
    val hint: String?,
    val everyLabel: String,
    /** Defaults to "ok" when absent. */
    val state: String,
    val label: String,
    val progress: Double?,
    /** Time of the last completed service; null if never done. */
    val lastAt: String?,
    val lastBy: String?,
    /** True when the caller did the latest service. */
    val lastMine: Boolean,
    /** Null when no undo is offered. */
    val undo: Int?,
) {
    companion object {
        /**
         * Returns null when the object has no usable id, so the caller can drop that entry.
         */
        fun from(j: Map<String, Any?>): MaintTask? {
            val id = int(j, "id") ?: return null
            // When "last" is absent, lastAt and lastBy are null and lastMine is false.
            val last = obj(j, "last")
            return MaintTask(
                id = id,
                emoji = str(j, "emoji"),
                name = str(j, "name").orEmpty(),
                hint = str(j, "hint").orEmpty().ifBlank { null },
                everyLabel = str(j, "everyLabel").orEmpty(),
                state = str(j, "state") ?: "ok",
                label = str(j, "label").orEmpty(),
                progress = double(j, "progress"),
                lastAt = last?.let { str(it, "at") },
                lastBy = last?.let { str(it, "by") },
                lastMine = last?.let { bool(it, "mine") } ?: false,
                undo = int(j, "undo"),
            )
        }
    }
}
