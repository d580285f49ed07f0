package com.welrovio.laundryroom.data

/**
 * Where the data is stored: a label, a name, an optional note and logo tokens
 * for light and dark backgrounds.
 */
data class StoredIn(
    val label: String,
    val name: String,
    val note: String?,
    val logo: String,     // token for the logo on light backgrounds
    val logoDark: String, // token for the logo on dark backgrounds
) {
    companion object {
        /**
         * Missing label and name become empty strings. Blank logo tokens count as missing, so the
         * built-in dark token is used only when both logoDark and logo are missing or blank.
         */
        fun from(j: Map<String, Any?>): StoredIn = StoredIn(
            label = str(j, "label").orEmpty(),
            name = str(j, "name").orEmpty(),
            note = str(j, "note")?.ifBlank { null },
            logo = str(j, "logo")?.ifBlank { null } ?: "stored-logo",
            // Falls back to the light logo before the built-in dark token.
            logoDark = str(j, "logoDark")?.ifBlank { null }
                ?: str(j, "logo")?.ifBlank { null }
                ?: "stored-logo-dark",
        )
    }
}
