package com.welrovio.laundryroom.data

/** Hacks peek: the hack count, the tip of the day, and a list of recent hacks. */
data class HacksPeek(
    val count: Int,
    val today: Today?,
    val list: List<PeekHack> = emptyList(),
) {
    data class Today(val id: Int, val icon: String, val title: String, val text: String)

    companion object {
        fun from(j: Map<String, Any?>): HacksPeek = HacksPeek(
            count = j.int("count") ?: 0,
            today = j.obj("today")?.let {
                // A today entry without an id is dropped entirely. Missing text fields fall back
                // to the bulb icon and empty strings.
                Today(it.int("id") ?: return@let null, it.str("icon") ?: "💡", it.str("title") ?: "", it.str("text") ?: "")
            },
            list = j.objects("list").mapNotNull { PeekHack.from(it) },
        )
    }
}
