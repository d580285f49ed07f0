/*
 * Builds an UrgentMine from a decoded JSON map, turning the sent and received arrays into
 * UrgentAlert lists and keeping only the entries for which UrgentAlert.from gives a non-null
 * value.
 */
package com.welrovio.laundryroom.data

data class UrgentMine(
    val sent: List<UrgentAlert>,
    val received: List<UrgentAlert>,
    val sentToday: Int,
    val left: Int?,
    val admin: Boolean,
    val warning: String?,
    val paused: String?
) {
    companion object {
        /**
         * A missing sentToday reads as 0 and a missing admin reads as false. A missing left,
         * warning or paused stays null, so an absent left is not the same as 0.
         */
        fun from(j: Map<String, Any?>): UrgentMine {
            return UrgentMine(
                sent = j.objects("sent").mapNotNull { UrgentAlert.from(it) },
                received = j.objects("received").mapNotNull { UrgentAlert.from(it) },
                sentToday = j.int("sentToday") ?: 0,
                left = j.int("left"),
                admin = j.bool("admin") ?: false,
                warning = j.str("warning"),
                paused = j.str("paused")
            )
        }
    }
}
