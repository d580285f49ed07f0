/*
 * Builds an EmailPrefs snapshot from a parsed key-value map, turning each entry under list into an
 * EmailPref and filling absent fields with defaults such as false.
 */
package com.welrovio.laundryroom.data

data class EmailPrefs(
    val ready: Boolean,
    val verified: Boolean,
    val email: String?,
    val list: List<EmailPref>,
) {
    companion object {
        fun from(j: Map<String, Any?>): EmailPrefs = EmailPrefs(
            ready = bool(j, "ready") ?: false,
            verified = bool(j, "verified") ?: false,
            email = str(j, "email"),
            list = objects(j, "list").mapNotNull {
                // Entries with no key are dropped from the list, because key also serves as the
                // fallback label.
                val key = str(it, "key") ?: return@mapNotNull null
                EmailPref(
                    key = key,
                    label = str(it, "label") ?: key,
                    sub = str(it, "sub") ?: "",
                    on = bool(it, "on") ?: false,
                    locked = bool(it, "locked") ?: false,
                )
            },
        )
    }
}
