/*
 * Summarises upcoming events for the floor row as a count, the add right, the next event and a
 * short list, filling gaps with defaults and dropping entries PeekEvent.from rejects.
 */
package com.welrovio.laundryroom.data

data class EventsPeek(
    val count: Int,
    val canAdd: Boolean,
    val next: Next?,
    val list: List<PeekEvent> = emptyList(),
) {
    data class Next(val id: Int, val title: String, val emoji: String, val `when`: String, val place: String?)
    companion object {
        fun from(j: Map<String, Any?>): EventsPeek {
            // "next" without an id counts as no next event.
            val next = j.obj("next")?.let { o ->
                val id = o.int("id") ?: return@let null
                Next(id, o.str("title") ?: "", o.str("emoji") ?: "📅", o.str("when") ?: "", o.str("place"))
            }
            return EventsPeek(
                count = j.int("count") ?: 0,
                canAdd = j.bool("canAdd") ?: false,
                next = next,
                list = j.objects("list").mapNotNull { PeekEvent.from(it) },
            )
        }
    }
}
