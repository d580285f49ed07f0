/*
 * Builds a safety contact entry from a parsed map, returning null when the label is missing and
 * otherwise filling gaps with defaults.
 */
package com.welrovio.laundryroom.data

data class SafetyNumber(
    val id: Int?,
    val emoji: String,
    val icon: String?,
    val label: String,
    val phone: String?,
    val href: String?,
    val note: String?,
    val hours: String? = null,
    val weekdays: Boolean = false,
    val preset: String? = null,
    val url: String? = null,
    val urlLabel: String? = null,
) {
    companion object {
        fun from(j: Map<String, Any?>): SafetyNumber? {
            val label = j.str("label") ?: return null
            // Blank icon, phone and note become null, while hours, preset and urlLabel pass
            // through as given; emoji defaults to the telephone symbol.
            return SafetyNumber(
                id = j.int("id"),
                emoji = j.str("emoji") ?: "☎️",
                icon = j.str("icon")?.ifBlank { null },
                label = label,
                phone = j.str("phone")?.ifBlank { null },
                // Only tel: links are accepted as href.
                href = j.str("href")?.takeIf { it.startsWith("tel:") },
                note = j.str("note")?.ifBlank { null },
                hours = j.str("hours"),
                weekdays = j.bool("weekdays") ?: false,
                preset = j.str("preset"),
                url = j.str("url")?.takeIf { it.startsWith("https://") },
                urlLabel = j.str("urlLabel"),
            )
        }
    }
}
