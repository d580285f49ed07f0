package com.welrovio.laundryroom.data

/**
 * A household member's profile picture: a photo at [url], or, among other kinds, the
 * initials [text] on [color].
 */
data class Avatar(
    val kind: String,            // e.g. "photo" | "initials"
    val url: String? = null,     // photo kinds only
    val emoji: String? = null,   // emoji kind
    val text: String? = null,    // initials kind
    val color: String? = null,   // "#RRGGBB"
    val state: String? = null,
) {
    /** A photo with a URL to load. */
    val isPhoto: Boolean get() = kind == "photo" && url != null

    companion object {
        /** Used when no avatar data is given. */
        val UNKNOWN = Avatar(kind = "initials", text = "?", color = "#9AA5B1")

        /**
         * A null map gives UNKNOWN. A map with no "kind" is read as initials without UNKNOWN's
         * text or color, so those can still be null.
         */
        fun from(j: Map<String, Any?>?): Avatar = if (j == null) UNKNOWN else Avatar(
            kind = str(j, "kind") ?: "initials",
            url = str(j, "url"),
            emoji = str(j, "emoji"),
            text = str(j, "text"),
            color = str(j, "color"),
            state = str(j, "state"),
        )
    }
}
