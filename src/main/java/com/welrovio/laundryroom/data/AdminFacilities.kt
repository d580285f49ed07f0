/*
 * Builds an AdminFacilities from a decoded key-value map: from reads the floor label, then maps
 * each object in the list, access and types arrays into Item, Access or a key-name pair. Entries
 * without their id or key are dropped one by one, and absent optional fields take defaults.
 */
package com.welrovio.laundryroom.data

/**
 * The floor's facilities with their fault-report links, its access table,
 * and the facility-type labels.
 */
data class AdminFacilities(
    val floorLabel: String?,
    val list: List<Item>,
    val access: List<Access>,
    val types: List<Pair<String, String>>,   // (key, name)
) {
    data class Item(
        val id: String, val type: String, val name: String,
        val faultUrl: String?, val building: Boolean, val ready: Boolean,
    )

    /**
     * Built only when "id" reads as an int; whoName uses "whoName", then "who", then "".
     */
    data class Access(
        val id: Int, val facility: String, val whoName: String,
        val until: String?, val note: String?,
    )

    companion object {
        fun from(j: Map<String, Any?>): AdminFacilities = AdminFacilities(
            floorLabel = j.str("floorLabel"),
            list = j.objects("list").mapNotNull { o ->
                val id = o.str("id") ?: return@mapNotNull null
                // An object with only "id": "w1" becomes an Item named "w1" with type "", building
                // false and ready false.
                Item(
                    id = id,
                    type = o.str("type").orEmpty(),
                    name = o.str("name") ?: id,
                    faultUrl = o.str("faultUrl"),
                    building = o.bool("building") ?: false,
                    ready = o.bool("ready") ?: false,
                )
            },
            access = j.objects("access").mapNotNull { o ->
                Access(
                    id = o.int("id") ?: return@mapNotNull null,
                    facility = o.str("facility").orEmpty(),
                    whoName = o.str("whoName") ?: o.str("who").orEmpty(),
                    until = o.str("until"),
                    note = o.str("note"),
                )
            },
            types = j.objects("types").mapNotNull { o ->
                val key = o.str("key") ?: return@mapNotNull null
                // The label falls back to the key itself, so a key with no name still shows text.
                key to (o.str("name") ?: key)
            },
        )
    }
}
