/*
 * Builds an admin safety snapshot from a decoded key-value map. Each list field is read from the
 * same-named key and converted entry by entry. Entries that cannot be built are dropped rather
 * than failing the whole snapshot.
 */
package com.welrovio.laundryroom.data

data class AdminSafety(
    val presets: List<Preset>, val contacts: List<SafetyNumber>,
    val ras: List<String>, val alerts: List<UrgentAlert>,
    val broadcasts: List<Broadcast>, val banned: List<Banned>, val critical: Boolean
) {
    data class Preset(
        val key: String, val emoji: String, val icon: String?, val label: String,
        val note: String, val urlLabel: String? = null
    )

    data class Banned(val id: String, val name: String, val until: String)

    companion object {
        /**
         * Each ras entry keeps only its name string, and a missing critical flag reads as false.
         */
        fun from(j: Map<String, Any?>) = AdminSafety(
            objects(j, "presets").mapNotNull {
                // A preset with no key is skipped. Missing emoji, label and note become empty
                // strings, while icon and urlLabel stay null.
                val key = str(it, "key") ?: return@mapNotNull null
                Preset(key, str(it, "emoji") ?: "", str(it, "icon"),
                    str(it, "label") ?: "", str(it, "note") ?: "", str(it, "urlLabel"))
            },
            objects(j, "contacts").mapNotNull(SafetyNumber::from),
            objects(j, "ras").mapNotNull { str(it, "name") },
            objects(j, "alerts").mapNotNull(UrgentAlert::from),
            objects(j, "broadcasts").mapNotNull(Broadcast::from),
            objects(j, "banned").mapNotNull {
                // A banned entry needs an id; name and until fall back to empty strings.
                Banned(str(it, "id") ?: return@mapNotNull null,
                    str(it, "name") ?: "", str(it, "until") ?: "")
            },
            bool(j, "critical") ?: false
        )
    }
}
