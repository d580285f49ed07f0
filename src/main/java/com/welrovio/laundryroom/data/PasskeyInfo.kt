/*
 * Holds one passkey the backend lists, with its id, label and optional added/used strings, built
 * from a parsed JSON map.
 */
package com.welrovio.laundryroom.data

/** A registered passkey as the backend lists it. */
data class PasskeyInfo(
    val id: String,
    val label: String,
    val added: String?,
    val used: String?,
) {
    companion object {
        fun from(j: Map<String, @JvmWildcard Any?>): PasskeyInfo? {
            // Returns null when the entry has no id string; a missing label becomes "Passkey".
            val id = j.str("") ?: return null
            return PasskeyInfo(id, j.str("label") ?: "Passkey", j.str("added"), j.str("used"))
        }
    }
}
