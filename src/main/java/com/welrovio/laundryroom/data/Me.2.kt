package com.welrovio.laundryroom.data

/** The signed-in user's own account details. */
data class Me(
    val name: String,
    val hasPassword: Boolean,
    val passkeys: List<PasskeyInfo> = emptyList(),
    val blocked: List<BlockedPerson> = emptyList(),
    val mustRename: Boolean = false,
    val shownAs: String? = null,
    val floor: MyFloor? = null,
    val email: MyEmail? = null,
) {
    companion object {
        /**
         * Builds a Me from a decoded map. When a key gives no value, hasPassword falls back to
         * true, the other flags to false, and name to an empty string.
         */
        fun from(j: Map<String, Any?>) = Me(
            name = j.str("name").orEmpty(),
            hasPassword = j.bool("hasPassword") ?: true,
            passkeys = j.objects("passkeys").mapNotNull(PasskeyInfo::from),
            // Entries without an id are skipped
            blocked = j.objects("blocked").mapNotNull { b ->
                val id = b.str("id") ?: return@mapNotNull null
                // A blocked entry with an id but no name is kept, using an empty name.
                BlockedPerson(id, b.str("name").orEmpty())
            },
            mustRename = j.bool("mustRename") ?: false,
            shownAs = j.str("shownAs"),
            floor = j.obj("floor")?.let { MyFloor.from(it) },
            email = j.obj("email")?.let { e ->
                MyEmail(
                    address = e.str("address"),
                    needed = e.bool("needed") ?: false,
                    deadline = e.str("deadline"),
                    overdue = e.bool("overdue") ?: false,
                    verified = e.bool("verified") ?: false,
                    canVerify = e.bool("canVerify") ?: false,
                )
            },
        )
    }
}
