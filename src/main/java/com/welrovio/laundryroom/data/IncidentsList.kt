package com.welrovio.laundryroom.data

/**
 * The issue tracker payload: { on, canAdd, rules, categories, places, max, show, list, counts, muted, tell }.
 *
 * Pure parser. Missing fields fall back to defaults; categories without a `key`, places without
 * an `id` and rows that [Incident.from] rejects are skipped.
 */
data class IncidentsList(
    val on: Boolean,
    val canAdd: Boolean,
    val rules: String,
    val categories: List<Category>,
    val places: List<Place>,
    val maxTitle: Int,
    val maxDetails: Int,
    val maxPlace: Int,
    val show: String,
    val list: List<Incident>,
    /** counts.open */
    val open: Int,
    /** counts.waiting */
    val waiting: Int,
    /** Whether this caller muted incident notifications. Default false. */
    val muted: Boolean,
    /** Settings read from tell.*; null when the payload has no `tell` object. */
    val tell: Tell?,
) {
    /** floorAuto defaults to false; max defaults to 10. */
    data class Tell(val floorAuto: Boolean, val max: Int)

    /**
     * The label falls back to the key; emoji and hint fall back to an empty string.
     */
    data class Category(val key: String, val emoji: String, val label: String, val hint: String)
    /**
     * The name falls back to the id, so a place sent with only an id still has a display name.
     */
    data class Place(val id: String, val name: String)

    companion object {
        fun from(j: Map<String, Any?>): IncidentsList {
            // When the max object is absent, every limit takes its default: title 60, details 500,
            // place 60.
            val max = obj(j, "max")
            // When the counts object is absent, open and waiting are both 0.
            val counts = obj(j, "counts")
            // Each field falls back on its own, so one missing key never discards the rest.
            return IncidentsList(
                on = bool(j, "on") ?: false,
                canAdd = bool(j, "canAdd") ?: false,
                rules = str(j, "rules") ?: "",
                categories = objects(j, "categories").mapNotNull { c ->
                    str(c, "key")?.let { Category(it, str(c, "emoji") ?: "", str(c, "label") ?: it, str(c, "hint") ?: "") }
                },
                places = objects(j, "places").mapNotNull { p ->
                    str(p, "id")?.let { Place(it, str(p, "name") ?: it) }
                },
                maxTitle = max?.int("title") ?: 60,
                maxDetails = max?.int("details") ?: 500,
                maxPlace = max?.int("place") ?: 60,
                show = str(j, "show") ?: "open",
                list = objects(j, "list").mapNotNull { Incident.from(it) },
                open = counts?.int("open") ?: 0,
                waiting = counts?.int("waiting") ?: 0,
                muted = bool(j, "muted") ?: false,
                tell = obj(j, "tell")?.let { t -> Tell(bool(t, "floorAuto") ?: false, t.int("max") ?: 10) },
            )
        }
    }
}
