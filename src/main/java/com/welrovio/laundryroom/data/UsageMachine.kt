/*
 * Converts one machine entry from a decoded JSON map into a UsageMachine, returning null when the
 * number n is absent.
 */
package com.welrovio.laundryroom.data

data class UsageMachine(
    val n: Int,
    val name: String,
    val kind: String,
    val loads: Int,
    val hoursInUse: Double,
    val outOfOrderHours: Double,
    val lastUsed: String?
) {
    companion object {
        fun from(j: Map<String, Any?>): UsageMachine? {
            val n = j.int("n") ?: return null
            // A missing name becomes "Machine n" (n = 3 gives "Machine 3"), and a missing kind
            // becomes washer. Loads and hours default to zero, while lastUsed stays null.
            return UsageMachine(
                n = n,
                name = j.str("name") ?: "Machine $n",
                kind = j.str("kind") ?: "washer",
                loads = j.int("loads") ?: 0,
                hoursInUse = j.double("hoursInUse") ?: 0.0,
                outOfOrderHours = j.double("outOfOrderHours") ?: 0.0,
                lastUsed = j.str("lastUsed")
            )
        }
    }
}
