/*
 * Turns a decoded API map into a Rules value through the companion's from, which reads each key
 * with the int and str helpers and keeps a fixed fallback whenever a helper yields null.
 */
package com.welrovio.laundryroom.data

/**
 * The building's booking rules and open hours. Every value falls back to its default when the
 * API does not send it.
 */
data class Rules(
    val bookDays: Int = 7,
    val maxUpcoming: Int = 2,
    val noShow: Int = 15,
    val remind: Int = 15,
    val earlyCheckin: Int = 15,
    val lateBooking: Int = 30,
    val warnAhead: Int = 60,
    val checkinExpireHours: Int = 6,
    val nudgeCooldown: Int = 10,
    val open: String = "07:00",
    val close: String = "22:00",
) {
    companion object {
        /**
         * Numeric limits use upper-case keys but open and close use lower-case ones. Each fallback
         * repeats the constructor default, so changing a default means editing both places. Open
         * and close stay unparsed strings such as "07:00", with no range check here.
         */
        fun from(j: Map<String, Any?>) = Rules(
            bookDays = j.int("BOOK_DAYS") ?: 7,
            maxUpcoming = j.int("MAX_UPCOMING") ?: 2,
            noShow = j.int("NO_SHOW") ?: 15,
            remind = j.int("REMIND") ?: 15,
            earlyCheckin = j.int("EARLY_CHECKIN") ?: 15,
            lateBooking = j.int("LATE_BOOKING") ?: 30,
            warnAhead = j.int("WARN_AHEAD") ?: 60,
            checkinExpireHours = j.int("CHECKIN_EXPIRE_H") ?: 6,
            nudgeCooldown = j.int("NUDGE_COOLDOWN") ?: 10,
            open = j.str("open") ?: "07:00",
            close = j.str("close") ?: "22:00",
        )
    }
}
