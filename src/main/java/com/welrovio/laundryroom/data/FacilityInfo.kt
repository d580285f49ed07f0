/*
 * Builds a FacilityInfo from a decoded JSON-style map, taking identity and counts from the nested
 * facility object and equipment, permissions, hours and about text from the top level.
 */
package com.welrovio.laundryroom.data

data class FacilityInfo(
    val id: String,
    val type: String,
    val name: String,
    val hacks: Int,
    val openIncidents: Int,
    val equipment: List<Equipment>,
    val canReport: Boolean,
    val isAdmin: Boolean,
    val hours: HoursBlock?,
    val about: String,
) {
    companion object {
        fun from(j: Map<String, Any?>): FacilityInfo? {
            // Returns null only when the facility object or its id is missing; other absent fields
            // fall back to defaults, with name falling back to the id.
            val f = j.obj("facility") ?: return null
            val id = f.str("id") ?: return null
            return FacilityInfo(
                id = id,
                type = f.str("type") ?: "",
                name = f.str("name") ?: id,
                hacks = f.int("hacks") ?: 0,
                openIncidents = f.int("openIncidents") ?: 0,
                equipment = j.objects("equipment").mapNotNull { Equipment.from(it) },
                canReport = j.bool("canReport") ?: false,
                isAdmin = j.bool("isAdmin") ?: false,
                hours = j.obj("hours")?.let { HoursBlock.from(it) },
                about = j.str("about") ?: "",
            )
        }
    }
}
