package com.welrovio.laundryroom.data

/** The resident's local "right now" state. [detail] is null when the
 *  server sends none or a blank one. */
data class HoursNow(
    val open:   Boolean,
    val tone:   String,
    val label:  String,
    val detail: String?,
) {
    companion object {
        /**
         * A missing open flag means closed, and a missing tone is empty.
         */
        fun from(j: JsonMap): HoursNow = HoursNow(
            open = j.bool("open") ?: false,
            tone = j.str("tone") ?: "",
            label = j.str("label").orEmpty(),
            detail = j.str("detail")?.takeIf { it.isNotBlank() },
        )
    }
}
