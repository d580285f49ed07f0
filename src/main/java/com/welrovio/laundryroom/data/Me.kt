package com.welrovio.laundryroom.data

data class Me(
    val name: String,
    val hasPassword: Boolean,
    val passkeys: List<PasskeyInfo> = emptyList(),
    val blocked: List<BlockedPerson> = emptyList(),
    val mustRename: Boolean = false,
    val shownAs: String? = null,
    val floor: MyFloor? = null,
) {
    companion object {
        fun from(j: Map<String, Any?>): Me =
            Me(
                name = str(j, "name").orEmpty(),
                hasPassword = bool(j, "hasPassword") ?: true,
                passkeys = objects(j, "passkeys").mapNotNull(PasskeyInfo::from),
                blocked =
                    objects(j, "blocked").mapNotNull {
                        // Entries without an id are dropped. A missing name becomes an empty
                        // string.
                        str(it, "id")?.let { id -> BlockedPerson(id, str(it, "name").orEmpty()) }
                    },
                mustRename = bool(j, "mustRename") ?: false,
                shownAs = str(j, "shownAs"),
                floor = obj(j, "floor")?.let(MyFloor::from),
            )
    }
}
