/*
 * Turns a parsed map for the Events tab into one value holding whether the board is on, the
 * viewer's rights and mute, field limits and the events. Each flag or text falls back to a default
 * when its lookup yields null, so a sparse reply still builds.
 */
package com.welrovio.laundryroom.data

data class EventsList(
    val on: Boolean,
    val canAdd: Boolean,
    val who: String,
    val isAdmin: Boolean,
    val maxTitle: Int,
    val maxPlace: Int,
    val maxDetails: Int,
    val maxCapacity: Int,
    val events: List<FloorEvent>,
    val muted: Boolean,
    // True when the server sends a "palettes" object.
    val posters: Boolean = false,
) {
    companion object {
        fun from(j: Map<String, Any?>): EventsList {
            // Limits come from a nested "max" object, and without it each takes its default, such
            // as 60 for a title.
            val max = j.obj("max")
            return EventsList(
                on = j.bool("on") ?: false,
                canAdd = j.bool("canAdd") ?: false,
                who = j.str("who") ?: "approve",
                isAdmin = j.bool("isAdmin") ?: false,
                maxTitle = max?.int("title") ?: 60,
                maxPlace = max?.int("place") ?: 60,
                maxDetails = max?.int("details") ?: 500,
                maxCapacity = max?.int("capacity") ?: 500,
                events = j.objects("events").mapNotNull { FloorEvent.from(it) },
                muted = j.bool("muted") ?: false,
                posters = j.obj("palettes") != null,
            )
        }
    }
}
