package com.welrovio.laundryroom.data

/**
 * The signed-in member's floor: their building membership plus the facility access tags
 * they hold.
 *
 * Built from a decoded map with from(map); the access entries come out of from() already
 * filtered to the well-formed ones.
 */
data class MyFloor(
    val status: String,        // "verified" | "pending" | "guest"
    val room: String?,
    val roomRequest: String?,
    val code: String,
    val label: String,
    val home: String,
    val homeLabel: String,     // defaults to "this floor" when absent
    val needsRoom: Boolean,
    val legacy: Boolean,
    val access: List<Access>,
) {
    /** One facility tag the floor holds. */
    data class Access(val facility: String, val name: String, val until: String?)

    /**
     * At most one of these is true; any other status string leaves all three false.
     */
    val verified: Boolean get() = status == "verified"
    val pending: Boolean get() = status == "pending"
    val guest: Boolean get() = status == "guest"

    companion object {
        /**
         * A map without "status" yields a verified floor, and missing booleans read as false;
         * missing code, label and home become empty strings.
         */
        fun from(j: Map<String, Any?>): MyFloor = MyFloor(
            status = str(j, "status") ?: "verified",
            room = str(j, "room"), roomRequest = str(j, "roomRequest"),
            code = str(j, "code") ?: "", label = str(j, "label") ?: "",
            home = str(j, "home") ?: "", homeLabel = str(j, "homeLabel") ?: "this floor",
            needsRoom = bool(j, "needsRoom") ?: false, legacy = bool(j, "legacy") ?: false,
            // access rows missing their facility are dropped here.
            access = objects(j, "access").mapNotNull { a ->
                val fac = str(a, "facility") ?: return@mapNotNull null
                // The display name falls back to the facility value itself.
                Access(fac, str(a, "name") ?: fac, str(a, "until"))
            },
        )
    }
}
