/*
 * Builds a safety choice from a parsed map, keyed by its one required field.
 */
package com.welrovio.laundryroom.data

data class SafetyChoice(
    val key: String,
    val emoji: String,
    val label: String,
    val title: String = "",
) {
    companion object {
        fun from(j: Map<String, Any?>): SafetyChoice? {
            // Without a key nothing is built; the label then falls back to the key, so {key=fire}
            // gets label fire.
            val key = j.str("key") ?: return null
            return SafetyChoice(
                key = key,
                emoji = j.str("emoji").orEmpty(),
                label = j.str("label") ?: key,
                title = j.str("title").orEmpty(),
            )
        }
    }
}
