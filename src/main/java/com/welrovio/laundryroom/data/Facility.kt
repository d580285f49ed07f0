package com.welrovio.laundryroom.data

/**
 * A home facility. `type` is the room type: `LARM` laundry, `KITH` kitchen, anything else
 * is shown as a plain home.
 */
data class Facility(
    val id: String,
    val type: String,
    val name: String,
    val path: String?,
    val ready: Boolean,
    val hacks: Int = 0,
) {
    val isLaundry: Boolean get() = type == "LARM"

    /** icon-art name for the facility, keyed off the room type. */
    val art: String
        get() = when (type) {
            "LARM" -> "laundry-basket"
            "KITH" -> "kitchen"
            else -> "home"
        }

    companion object {
        /** The laundry room as a single-item fallback. */
        val LAUNDRY_FALLBACK = Facility("LARM", "LARM", "Laundry room", null, ready = true)

        /**
         * Returns null when "id" is missing. A missing name falls back to the id, and a missing
         * type becomes "", which shows as a plain home.
         */
        fun from(j: Map<String, Any?>): Facility? {
            val id = str(j, "id") ?: return null
            return Facility(
                id = id,
                type = str(j, "type") ?: "",
                name = str(j, "name") ?: id,
                path = str(j, "path"),
                ready = bool(j, "ready") ?: false,
                hacks = int(j, "hacks") ?: 0,
            )
        }
    }
}
