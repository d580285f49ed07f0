/*
 * Assembles a safety snapshot from a parsed map: an optional broadcast, the alert list and three
 * permission or state flags.
 */
package com.welrovio.laundryroom.data

data class SafetyPeek(
    val broadcast: Broadcast?,
    val alerts: List<UrgentAlert>,
    val canAlert: Boolean,
    val canBroadcast: Boolean,
    val critical: Boolean,
) {
    companion object {
        fun from(j: Map<String, Any?>): SafetyPeek {
            val broadcast = j.obj("broadcast")?.let { Broadcast.from(it) }
            // Entries for which UrgentAlert.from returns null are skipped rather than failing the
            // whole peek.
            val alerts = j.objects("alerts").mapNotNull { UrgentAlert.from(it) }
            return SafetyPeek(
                broadcast = broadcast,
                alerts = alerts,
                canAlert = j.bool("canAlert") ?: false,
                canBroadcast = j.bool("canBroadcast") ?: false,
                critical = j.bool("critical") ?: false,
            )
        }
    }
}
