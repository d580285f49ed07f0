package com.welrovio.laundryroom.data

// MARK: - Admin data

/**
 * One machine as the admin API reports it: who is using it and since when,
 * whether it's out of order, and the technical label.
 */
data class AdminMachine(
    val n: Int,
    val name: String,
    val who: String?,
    val since: String?,
    val outOfOrder: String?,
    val brokenSince: String?,
    val instruction: String?,
    val isUnknown: Boolean,
    val label: String?,
    val ends: String?,
    /** An admin's note, or `null` when empty. */
    val tag: String? = null,
    /** True when an admin put this machine in its current state. */
    val byAdmin: Boolean = false,
    /** The user id the machine is tied to, or `null` when empty. */
    val uid: String? = null,
) {
    /** True iff the machine is out of order. */
    val isBroken: Boolean
        get() = outOfOrder != null

    companion object {
        /**
         * Returns null only when n is absent; every other field falls back to null, false or a
         * default name, so a sparse entry still yields a machine.
         */
        fun from(j: Map<String, Any?>): AdminMachine? {
            // n is the one required key, and the name fallback below is built from it.
            val n = int(j, "n") ?: return null
            // Empty tag and uid strings become null, so callers only need a null check.
            return AdminMachine(
                n = n,
                name = str(j, "name") ?: "Machine $n",
                who = str(j, "who"),
                since = str(j, "since"),
                outOfOrder = str(j, "outOfOrder"),
                brokenSince = str(j, "brokenSince"),
                instruction = str(j, "instruction"),
                isUnknown = bool(j, "unknown") ?: false,
                label = str(j, "label"),
                ends = str(j, "ends"),
                tag = str(j, "tag")?.takeIf { it.isNotEmpty() },
                byAdmin = bool(j, "byAdmin") ?: false,
                uid = str(j, "uid")?.takeIf { it.isNotEmpty() },
            )
        }
    }
}
