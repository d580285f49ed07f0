package com.welrovio.laundryroom.data

// MARK: - Admin data

/**
 * A room's config as the admin API reports it — its status, the walk-in modes,
 * and the vocabulary it can store.
 *
 * [exclusive] is the one state among [modes] that cannot combine with any other
 * walk-in mode: switching it on leaves it as the only one.
 */
data class AdminRoom(
    val status: String,
    val now: String?,
    val walkin: List<String>,
    val statuses: List<ChoiceOption>,
    val modes: List<ChoiceOption>,
    val exclusive: String?,
) {
    companion object {
        /**
         * Returns null only when status is absent; every other field is optional.
         */
        fun from(j: Map<String, Any?>): AdminRoom? {
            val status = str(j, "status") ?: return null
            return AdminRoom(
                status = status,
                now = str(j, "now"),
                walkin = j.strings("walkin"),
                statuses = ChoiceOption.list(j, "statuses"),
                modes = ChoiceOption.list(j, "modes"),
                exclusive = str(j, "exclusive"),
            )
        }

        /**
         * The walk-in modes after [value]'s tile is switched [on] — the resulting
         * multi-select, [current] for every other tile held exactly as-is.
         *
         * An [exclusive] mode can never combine with another one, so toggling it
         * on sets the list to just it, and toggling it off clears the list;
         * toggling any other walk-in mode drops the exclusive one.
         */
        fun toggled(room: AdminRoom, current: List<String>, value: String, on: Boolean): List<String> {
            // The exclusive case ignores current entirely. Otherwise the result follows the order
            // of room.modes and drops any value in current that isn't a mode. With modes [a, b,
            // x], exclusive x and current [b, x], switching a on gives [a, b].
            if (value == room.exclusive) return if (on) listOf(value) else emptyList()
            // Keeps the order of the room's modes.
            return room.modes.map { it.value }.filter { candidate ->
                if (candidate == room.exclusive) false else if (candidate == value) on else current.contains(candidate)
            }
        }
    }
}
