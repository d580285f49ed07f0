package com.welrovio.laundryroom.data

/** The states a slot can be in, with the raw values the server uses for them.
 *  Unknown values read as Past. */
enum class Slot(val raw: String) {
    Free("free"), Mine("mine"), Booked("booked"), Busy("busy"), Past("past");
    /**
     * Matching is exact and case-sensitive; null or unknown values give Past, never null.
     */
    companion object { fun from(raw: String?) = entries.firstOrNull { it.raw == raw } ?: Past }
}
