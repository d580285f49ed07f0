package com.welrovio.laundryroom.data

/** Resident-facing Housing Contact counts: unread replies.
 *  `on` is whether it's offered here. */
data class HousingContactCounts(val on: Boolean, val unread: Int) {
    companion object {
        /**
         * A missing "on" defaults to true, so this shows unless the server disables it.
         */
        fun from(j: JsonMap) = HousingContactCounts(j.bool("on") ?: true, j.int("unread") ?: 0)
    }
}
