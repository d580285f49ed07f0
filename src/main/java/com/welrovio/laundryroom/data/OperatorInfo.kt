package com.welrovio.laundryroom.data

/**
 * Who operates this Laundry Room server. [from] needs a non-blank name, keeps the url only when
 * it is `https://`, and falls back to the bundled logo names when none are sent.
 */
data class OperatorInfo(
    val name: String,
    val url: String?,
    // Defaults to "operator-logo".
    val logo: String,
    // The dark-theme variant; defaults to "operator-logo-dark".
    val logoDark: String
) {
    companion object {
        fun from(j: Map<String, Any?>): OperatorInfo? {
            val name = str(j, "name")?.takeUnless { it.isBlank() } ?: return null
            val url = str(j, "url")?.takeIf { it.startsWith("https://") }
            return OperatorInfo(
                name,
                url,
                str(j, "logo") ?: "operator-logo",
                str(j, "logoDark") ?: "operator-logo-dark"
            )
        }
    }
}
