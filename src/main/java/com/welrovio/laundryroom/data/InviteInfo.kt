package com.welrovio.laundryroom.data

/**
 * Summary of a device invite, as returned by the server.
 */
data class InviteInfo(
    val name: String,
    val kind: String,      // slug
    val kindLabel: String, // display form of kind
    val floor: String?,
    val by: String?        // who sent the invite
) {
    companion object {
        /**
         * Null without a name. A missing kind or kindLabel becomes an empty string, but floor and
         * by stay null.
         */
        fun from(j: JsonMap): InviteInfo? = j.str("name")?.let { name ->
            InviteInfo(
                name = name,
                kind = j.str("kind") ?: "",
                kindLabel = j.str("kindLabel") ?: "",
                floor = j.str("floor"),
                by = j.str("by")
            )
        }
    }
}
