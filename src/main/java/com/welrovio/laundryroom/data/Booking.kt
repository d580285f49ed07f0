/*
 * Turns a string-keyed map into a Booking, or returns null when no usable id is present, so
 * callers can skip bad entries. Other missing fields get defaults instead of failing.
 */
package com.welrovio.laundryroom.data

data class Booking(
    val id: Int,
    val machine: Int,
    val machineName: String,
    val day: String,
    val dayKey: String,
    val from: String,
    val until: String,
    val used: Boolean,
    val releaseAt: String,
) {
    companion object {
        fun from(j: Map<String, Any?>): Booking? {
            // Only the id is required. Every other field falls back to zero, false or an empty
            // string.
            val id = j.int("id") ?: return null
            return Booking(
                id = id,
                machine = j.int("machine") ?: 0,
                machineName = j.str("machineName") ?: "Machine ${j.int("machine") ?: 0}",
                day = j.str("day").orEmpty(),
                dayKey = j.str("dayKey").orEmpty(),
                from = j.str("from").orEmpty(),
                until = j.str("until").orEmpty(),
                used = j.bool("used") ?: false,
                releaseAt = j.str("releaseAt").orEmpty(),
            )
        }
    }
}
