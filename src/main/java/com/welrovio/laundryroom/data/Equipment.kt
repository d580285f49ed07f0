/*
 * Turns a loosely typed map into an Equipment record with defaults for missing fields. The from
 * method reads each key through the str, int, obj, double and objects helpers. It builds the
 * nested Next and the task, incident and log lists, and drops any list entry whose own from
 * returns null.
 */
package com.welrovio.laundryroom.data

/** A piece of equipment with its upcoming task, tasks, incidents and maintenance log. */
data class Equipment(
    val id: Int,
    val facility: String,
    val kind: String,
    val emoji: String,
    val name: String,
    val status: ToneCap,
    val next: Next?,
    val tasks: List<MaintTask>,
    val incidents: List<EquipIncident>,
    val log: List<MaintLogRow>
) {
    /**
     * Missing name and label default to empty strings, but progress and emoji stay null.
     */
    data class Next(
        val name: String,
        val label: String,
        /** Falls back to "ok" when absent. */
        val state: String,
        val progress: Double?,
        val emoji: String?
    )

    companion object {
        fun from(j: Map<String, Any?>): Equipment? {
            // Without an integer "id" the whole item is rejected, and EquipmentDetail.from then
            // rejects its detail too.
            val eqId = int(j, "id") ?: return null
            // Only id is required; for example, a map with just id 3 gives kind "other", the
            // wrench emoji and next null.
            return Equipment(
                id = eqId,
                facility = str(j, "facility") ?: "",
                kind = str(j, "kind") ?: "other",
                emoji = str(j, "emoji") ?: "🔧",
                name = str(j, "name") ?: "",
                status = ToneCap.from(obj(j, "status")),
                next = obj(j, "next")?.let { n ->
                    Next(
                        name = str(n, "name") ?: "",
                        label = str(n, "label") ?: "",
                        state = str(n, "state") ?: "ok",
                        progress = double(n, "progress"),
                        emoji = str(n, "emoji")
                    )
                },
                tasks = objects(j, "tasks").mapNotNull { MaintTask.from(it) },
                incidents = objects(j, "incidents").mapNotNull { EquipIncident.from(it) },
                log = objects(j, "log").mapNotNull { MaintLogRow.from(it) }
            )
        }
    }
}
