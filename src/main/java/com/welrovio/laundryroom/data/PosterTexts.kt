package com.welrovio.laundryroom.data

/**
 * Poster copy: the corner badge and the two messages shown for a poster's picture.
 */
object PosterTexts {

    /** The corner badge: signup kinds only, the count when a capacity exists. */
    fun corner(kind: String, going: Int, capacity: Int?): String? {
        if (kind != "signup") return null
        // A capacity always wins, even with nobody going: 0 and 10 give "0/10". Without a
        // capacity, zero going shows no badge.
        return when {
            capacity != null -> "$going/$capacity"
            going > 0 -> "$going going"
            else -> null
        }
    }

    const val NO_PHOTO = "No photo? It gets a cover with the emoji and a colour."
    const val TOO_DETAILED = "That picture is too detailed. Try another one."
}
