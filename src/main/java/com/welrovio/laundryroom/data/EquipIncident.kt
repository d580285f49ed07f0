/*
 * Turns a parsed map into an EquipIncident, returning null when no id is read; other absent fields
 * fall back to defaults, with stage becoming open.
 */
package com.welrovio.laundryroom.data

data class EquipIncident(
    val id: Int,
    val stage: String,
    val stageLabel: String,
    val emoji: String,
    val title: String,
) {
    companion object {
        fun from(j: Map<String, Any?>): EquipIncident? = EquipIncident(
            id = int(j, "id") ?: return null,
            stage = str(j, "stage") ?: "open",
            stageLabel = str(j, "stageLabel") ?: "",
            emoji = str(j, "emoji") ?: "🚩",
            title = str(j, "title") ?: "",
        )
    }
}
