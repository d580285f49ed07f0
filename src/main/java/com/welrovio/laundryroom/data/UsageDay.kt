/*
 * Turns one day of a usage report, given as a decoded JSON map, into a UsageDay. An entry without
 * a day string yields null, and every other missing field except peak gets a default.
 */
package com.welrovio.laundryroom.data

data class UsageDay(
    val day: String,
    val label: String,
    val recorded: Boolean,
    val total: Int,
    val text: String,
    val hoursInUse: Double,
    val walkIns: Int,
    val other: Int,
    val outOfOrderHours: Double,
    val bookings: UsageReport.Bookings,
    val peak: String?,
    val busy: List<Int>           // one entry per hour; 24 zeros when missing
) {
    companion object {
        fun from(j: Map<String, Any?>): UsageDay? {
            val day = j.str("day") ?: return null
            // When b is null, all five booking counts below default to 0.
            val b = j.obj("bookings")
            // busy falls back to 24 zeros only when the value is not a list. A list of any other
            // length is kept as is, and numbers turns its non-Double items into 0.
            val busy = numbers(j["busy"]) ?: List(24) { 0 }
            // A missing label reuses the day string, so day "Mon" with no label also shows "Mon".
            return UsageDay(
                day = day,
                label = j.str("label") ?: day,
                recorded = j.bool("recorded") ?: false,
                total = j.int("total") ?: 0,
                text = j.str("text") ?: "",
                hoursInUse = j.double("hoursInUse") ?: 0.0,
                walkIns = j.int("walkIns") ?: 0,
                other = j.int("other") ?: 0,
                outOfOrderHours = j.double("outOfOrderHours") ?: 0.0,
                bookings = UsageReport.Bookings(
                    made = b?.int("made") ?: 0,
                    used = b?.int("used") ?: 0,
                    noShow = b?.int("noShow") ?: 0,
                    cancelled = b?.int("cancelled") ?: 0,
                    ahead = b?.int("ahead") ?: 0
                ),
                peak = j.str("peak"),
                busy = busy
            )
        }
    }
}
