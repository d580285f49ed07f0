package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.MyFloor

/**
 * The short texts on the floor screen: the hero line with the user's room and
 * status, and the line listing the facilities they can use.
 */
object FloorRoomTexts {

    /**
     * The user's room, followed by their guest, pending or room-move status
     * when there is one.
     */
    fun heroLine(f: MyFloor): String {
        // This is null when there is no room, and listOfNotNull then drops it, so the status
        // stands alone with no leading " · ".
        val place = f.room?.let { "Room $it" }
        // Only one status shows, checked in this order: guest, then pending, then room move.
        return when {
            f.guest -> listOfNotNull(place, "Guest from the ${f.label}").joinToString(" · ")
            f.pending -> listOfNotNull(place, "Waiting for an admin").joinToString(" · ")
            f.roomRequest != null ->
                listOfNotNull(place, "Moving to ${f.roomRequest}, waiting for an admin")
                    .joinToString(" · ")
            place == null -> "+ Add your room number"
            else -> place
        }
    }

    /**
     * One sentence listing the facilities on this floor the user can use, each
     * with the time its access ends when it has one.
     */
    fun accessLine(f: MyFloor): String {
        if (f.access.isEmpty()) return "You don't have access to any facility here yet. Ask an admin."
        // The whole until text is lowercased, so an until of "10 PM" gives "Dryer until 10 pm".
        val parts = f.access.joinToString(", ") { a ->
            "${a.name}" + (a.until?.let { " until ${it.lowercase()}" } ?: "")
        }
        return "You can use: $parts."
    }

    /** Explain what to write, rather than bare digits in a room-number box. */
    const val WRITE_ROOM = "Write your room number, like 0912."
}
