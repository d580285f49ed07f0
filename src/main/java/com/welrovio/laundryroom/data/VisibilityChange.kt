package com.welrovio.laundryroom.data

// One entry of the visibility log.
data class VisibilityChange(
    val from: String?,      // the previous tier id, if any
    val to: String,         // the tier id
    val by: String?,
    val at: String?,
    val notified: Boolean,
) {
    companion object {
        fun from(j: Map<String, Any?>): VisibilityChange? {
            // Without a "to" string the entry is rejected; missing "notified" counts as false.
            val to = str(j, "to") ?: return null
            return VisibilityChange(
                from = str(j, "from"),
                to = to,
                by = str(j, "by"),
                at = str(j, "at"),
                notified = bool(j, "notified") ?: false,
            )
        }

        /**
         * Rejected entries are skipped, so the list can be shorter than the log.
         */
        fun list(j: Map<String, Any?>): List<VisibilityChange> =
            objects(j, "visibilityLog").mapNotNull { from(it) }
    }
}
