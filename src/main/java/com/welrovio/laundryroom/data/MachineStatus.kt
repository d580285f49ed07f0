/*
 * Machine states keyed by raw text, with lookup from that text.
 */
package com.welrovio.laundryroom.data

enum class MachineStatus(
    val raw: String,
) {
    Free("free"), Busy("busy"), Reserved("reserved");
    companion object {
        /**
         * Matching is exact and case-sensitive, so null or "BUSY" both yield Free.
         */
        fun from(raw: String?) = entries.firstOrNull { it.raw == raw } ?: Free
    }
}
