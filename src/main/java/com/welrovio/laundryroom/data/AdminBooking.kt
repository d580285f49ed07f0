/*
 * Builds one admin booking from a JSON object, or null when it has no id.
 */
package com.welrovio.laundryroom.data

data class AdminBooking(
    val id: Int,
    val machine: String,
    val name: String?,
    val day: String,
    val from: String,
    val until: String,
    val used: Boolean,
) {
    companion object {
        fun from(j: Map<String, Any?>): AdminBooking? {
            // The id is the only required key; missing strings become empty and used becomes
            // false, but name may stay null.
            val id = int(j, "id") ?: return null
            return AdminBooking(
                id = id,
                machine = str(j, "machine") ?: "",
                name = str(j, "name"),
                day = str(j, "day") ?: "",
                from = str(j, "from") ?: "",
                until = str(j, "until") ?: "",
                used = bool(j, "used") ?: false,
            )
        }
    }
}
