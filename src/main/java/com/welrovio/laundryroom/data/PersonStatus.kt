package com.welrovio.laundryroom.data

/**
 * A person's current status. A status with a time reads "emoji label · when",
 * one without reads "emoji label".
 */
data class PersonStatus(
    val kind: String,
    val emoji: String,
    val label: String,         // the human label; falls back to the kind
    val text: String?,
    val `when`: String?,
    val from: String?,
    val to: String?,
    val untilTs: Long?,
) {
    /** "emoji label", followed by " · when" when a time is set. */
    val line: String
        get() {
            // Example: emoji 💬, label Busy, when "9pm" gives "💬 Busy · 9pm"; with no when it gives
            // "💬 Busy".
            val w = `when`?.let { " · $it" }.orEmpty()
            return "$emoji $label$w"
        }

    companion object {
        fun from(j: JsonMap?): PersonStatus? {
            if (j == null) return null
            // Without a kind there is no status at all; the label then falls back to the kind.
            val kind = j.str("kind") ?: return null
            return PersonStatus(
                kind = kind,
                emoji = j.str("emoji") ?: "💬",
                label = j.str("label") ?: kind,
                text = j.str("text"),
                `when` = j.str("when"),
                from = j.str("from"),
                to = j.str("to"),
                untilTs = j.double("untilTs")?.toLong(),
            )
        }
    }
}
