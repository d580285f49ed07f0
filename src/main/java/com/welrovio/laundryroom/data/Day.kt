package com.welrovio.laundryroom.data

/** A bookable day: its key ("YYYY-MM-DD") and the label shown for it. */
data class Day(val key: String, val label: String) {
    /** A day without a key is dropped; a missing label reads as empty. */
    companion object { fun from(j: Map<String, Any?>) = j.str("key")?.let { Day(it, j.str("label").orEmpty()) } }
}
