/*
 * Models an urgent safety alert sent from one person to another and parses it from a key/value
 * map, filling absent optional fields with defaults. The statusLine getter folds the state,
 * forwarded and delivered flags into one line of text.
 */
package com.welrovio.laundryroom.data

data class UrgentAlert(
    val id: Int,
    val reason: SafetyChoice,
    val where: String?,
    val at: String,
    val fromId: String,
    val fromName: String,
    val fromMe: Boolean,
    val toId: String,
    val toName: String,
    val toAdmin: Boolean,
    val delivered: Boolean,
    val state: String,            // open | ack | cant
    val answeredAt: String?,
    val forwarded: Boolean,
    val canForward: Boolean,
    val forwardIn: Int,
    val canAnswer: Boolean
) {
    /** Short status line. */
    val statusLine: String
        get() = when {
            // The checks run in order, so an answer (ack or cant) wins over forwarded, and
            // forwarded wins over delivered; for example, state "open" with forwarded and
            // delivered both true shows "Sent on to another RA".
            state == "ack" -> "$toName: on it" + (answeredAt?.let { " ($it)" } ?: "")
            state == "cant" -> "$toName can't come now"
            forwarded -> "Sent on to another RA"
            delivered -> "Delivered to $toName, not answered yet"
            else -> "Saved for $toName; their phone couldn't be reached"
        }

    companion object {
        /**
         * Returns null when id, from or to is missing, so callers must handle a dropped alert.
         * When no reason choice comes out of the map, the reason falls back to the "other" choice.
         */
        fun from(j: Map<String, Any?>): UrgentAlert? {
            val id = j.int("id") ?: return null
            val from = j.obj("from") ?: return null
            val to = j.obj("to") ?: return null
            val reason = j.obj("reason")?.let { SafetyChoice.from(it) }
                ?: SafetyChoice("other", "⚠️", "Something else")
            return UrgentAlert(
                id = id,
                reason = reason,
                where = j.str("where"),
                at = j.str("at") ?: "",
                fromId = from.str("id") ?: "",
                fromName = from.str("name") ?: "Someone",
                fromMe = from.bool("me") ?: false,
                toId = to.str("id") ?: "",
                toName = to.str("name") ?: "Someone",
                toAdmin = j.bool("toAdmin") ?: false,
                delivered = j.bool("delivered") ?: false,
                state = j.str("state") ?: "open",
                answeredAt = j.str("answeredAt"),
                forwarded = j.bool("forwarded") ?: false,
                canForward = j.bool("canForward") ?: false,
                forwardIn = j.int("forwardIn") ?: 0,
                canAnswer = j.bool("canAnswer") ?: false
            )
        }
    }
}
