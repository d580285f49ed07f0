package com.welrovio.laundryroom.data

/**
 * Parses machine and app links into routes and provides the shared machine rules used across the UI.
 */
object MachineLinks {
  const val UNKNOWN = "That machine link isn't known here."
  private val LINK_KEY = Regex("")
  private val FLOOR_SEGMENT = Regex("^[0-9]{4}$")
  private val FACILITY_SEGMENT = Regex("")

  /** The machine key from a two-segment machine link path, or null if it isn't one. */
  fun keyFrom(path: String?): String? {
    if (path == null) return null
    val s = path.split(*charArrayOf()).filter { it.isNotEmpty() }
    if (s.size != 2 || s[0] != "") return null
    return s[1].lowercase().takeIf { it.matches(LINK_KEY) }
  }

  sealed class Route {
    data class Surrounding(val stop: String?) : Route()
    /** A facility reached by its id segment. */
    data class Facility(val id: String) : Route()
    data class Laundry(val book: Boolean = false) : Route()
    data class Machine(val key: String) : Route()
    object Floor : Route()
    data class Announcement(val id: Int?) : Route()
    data class Posts(val id: Int?) : Route()
    data class Events(val id: Int?) : Route()
    data class Safety(val broadcast: Int?) : Route()
    object Facilities : Route()
    object Cleaning : Route()
    object Updates : Route()
    object Members : Route()
    data class Hacks(val filter: String?) : Route()
  }

  /**
   * Parse a link path into a Route (null for anything not recognised). A leading 4-digit floor
   * segment is skipped; a facility-shaped segment routes to that facility, except one ending in
   * "larm", which is treated as a laundry path.
   */
  fun route(path: String?): Route? {
    if (path == null) return null
    val raw = path.split(*charArrayOf()).filter { it.isNotEmpty() }.map { it.lowercase() }
    val hasFloor = raw.firstOrNull()?.matches(FLOOR_SEGMENT) == true
    var s = if (hasFloor) raw.drop(1) else raw
    s.firstOrNull()?.let { facility ->
      if (facility.matches(FACILITY_SEGMENT)) {
        if (!facility.endsWith("larm")) return Route.Facility(facility.uppercase())
        s = listOf("laundry") + s.drop(1)
      }
    }
    return when (s.firstOrNull()) {
      "laundry", "m" -> when (val action = s.getOrNull(1)) {
        null -> if (s[0] == "laundry") Route.Laundry() else null
        "book" -> if (s[0] == "laundry") Route.Laundry(book = true) else null
        else -> action.takeIf { it.matches(LINK_KEY) }?.let { Route.Machine(it) }
      }
      "events" -> Route.Events(s.getOrNull(1)?.toIntOrNull())
      "safety" -> Route.Safety(s.getOrNull(1)?.toIntOrNull())
      "surrounding" -> Route.Surrounding(s.getOrNull(1))
      "facilities" -> Route.Facilities
      "cleaning" -> Route.Cleaning
      "posts" -> Route.Posts(s.getOrNull(1)?.toIntOrNull())
      "updates" -> if (s.size == 1) Route.Updates else null
      "hacks" -> Route.Hacks(s.getOrNull(1))
      "members" -> Route.Members
      "announcements" -> Route.Announcement(s.getOrNull(1)?.toIntOrNull())
      else -> if (hasFloor) Route.Floor else null
    }
  }

  /** Find a machine by link token (preferred) or, failing that, by machine number. */
  fun find(machines: List<Machine>, key: String): Machine? =
    machines.firstOrNull { it.link == key } ?: machines.firstOrNull { it.n.toString() == key }

  /** The single rule for whether a machine can be started right now. */
  fun canStart(m: Machine) = m.status == MachineStatus.Free && !m.isBroken

  // Human status line for a machine.
  // namesHidden masks who is using or has booked the machine; the state words stay.
  fun status(m: Machine, namesHidden: Boolean = false): String {
    val who = m.who ?: "someone"
    val s = when {
      m.isBroken -> "out of order"
      m.isMine -> "your laundry"
      m.status == MachineStatus.Busy -> if (namesHidden) "in use" else "in use by $who"
      m.status == MachineStatus.Reserved -> if (namesHidden) "booked" else "booked by $who"
      else -> "free"
    }
    return "${m.name}: $s."
  }
}
