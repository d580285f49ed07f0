package com.welrovio.laundryroom.data

/**
 * One notification group with its on/off state and lock state. from() is best-effort:
 * it returns null for an entry without a key.
 */
data class NotifyPref(
    val key: String, val label: String, val locked: Boolean, val note: String?, val on: Boolean,
    /** The notification kinds within this group. */
    val types: List<Kind>,
) {
    /** One notification kind — its label, lock state, tier ("normal" when absent) and on/off state. */
    data class Kind(
        val key: String, val label: String, val locked: Boolean, val tier: String, val on: Boolean,
    )

    companion object {
        /**
         * A missing "on" reads as enabled and a missing "locked" as unlocked, so a sparse entry
         * shows as an editable, active group.
         */
        fun from(j: Map<String, Any?>): NotifyPref? {
            val key = str(j, "key") ?: return null
            return NotifyPref(
                key = key, label = str(j, "label") ?: key,
                locked = bool(j, "locked") ?: false, note = str(j, "note"),
                on = bool(j, "on") ?: true,
                types = objects(j, "types").mapNotNull { t ->
                    val k = str(t, "key") ?: return@mapNotNull null
                    // Kinds without a key are dropped; the label falls back to the key.
                    Kind(k, str(t, "label") ?: k, bool(t, "locked") ?: false,
                        str(t, "tier") ?: "normal", bool(t, "on") ?: true)
                },
            )
        }
    }
}
