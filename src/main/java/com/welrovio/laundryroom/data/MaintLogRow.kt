package com.welrovio.laundryroom.data

/** A row of the maintenance audit log. */
data class MaintLogRow(
    val id: Int,
    val kind: String,     // fault | fixed | closed | added | undone
    val task: String?,
    val emoji: String?,
    val text: String?,
    val by: String?,
    val mine: Boolean,
    val at: String,
    val incident: Int?
) {
    companion object {
        // Display wording for each event kind.
        val KINDS = mapOf(
            "fault" to "Problem reported", "fixed" to "Problem fixed",
            "closed" to "Problem closed", "added" to "Added", "undone" to "Taken back"
        )

        /**
         * Rows without an id come back as null. A missing kind becomes "done", which has no KINDS
         * entry; blank text counts as absent, and incident is the nested object's id.
         */
        fun from(j: Map<String, Any?>) = j.int("id")?.let { id ->
            MaintLogRow(
                id, j.str("kind") ?: "done", j.str("task"), j.str("emoji"),
                j.str("text")?.takeIf { it.isNotBlank() }, j.str("by"),
                j.bool("mine") ?: false, j.str("at") ?: "",
                j.obj("incident")?.let { it.int("id") })
        }
    }
}
