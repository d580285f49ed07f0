package com.welrovio.laundryroom.data

/**
 * An [Equipment] item plus its facility, the caller's report grant ([canReport]), admin flag
 * ([isAdmin]) and the facility undo window.
 */
data class EquipmentDetail(
    val equipment: Equipment,
    val facilityId: String?,
    val facilityName: String?,
    val canReport: Boolean,
    val isAdmin: Boolean,
    val undoMinutes: Int
) {
    companion object {
        fun from(j: Map<String, Any?>): EquipmentDetail? {
            // Without a parsable equipment object there is no detail. A missing facility leaves
            // both facilityId and facilityName null.
            val eq = obj(j, "equipment")?.let { Equipment.from(it) } ?: return null
            val fac = obj(j, "facility")
            // Absent grants default to false, and the undo window to 15 minutes.
            return EquipmentDetail(
                equipment = eq,
                facilityId = fac?.let { str(it, "id") },
                facilityName = fac?.let { str(it, "name") },
                canReport = bool(j, "canReport") ?: false,
                isAdmin = bool(j, "isAdmin") ?: false,
                undoMinutes = int(j, "undoMinutes") ?: 15
            )
        }
    }
}
