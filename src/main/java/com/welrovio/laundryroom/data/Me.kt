/*
 * Turns a decoded JSON-style map into the signed-in user's account details: name, passkeys,
 * blocked people, floor and email verification state. Me.from reads each key through the str,
 * bool, obj and objects helpers and fills in a default wherever a helper yields null.
 */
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
         * hasPassword falls back to true, while every other flag falls back to false. An empty map
         * gives name "", hasPassword true, mustRename false, empty passkey and blocked lists, and
         * null shownAs, floor and email.
         */
        fun from(j: Map<String, Any?>): Me =
            Me(
                name = str(j, "name").orEmpty(),
                hasPassword = bool(j, "hasPassword") ?: true,
                passkeys = objects(j, "passkeys").mapNotNull(PasskeyInfo::from),
                blocked =
                    objects(j, "blocked").mapNotNull {
                        // A blocked entry without an id is dropped, since unblocking needs the id.
                        // A missing name becomes empty.
                        str(it, "id")?.let { id -> BlockedPerson(id, str(it, "name").orEmpty()) }
                    },
                mustRename = bool(j, "mustRename") ?: false,
                shownAs = str(j, "shownAs"),
                floor = obj(j, "floor")?.let(MyFloor::from),
                email = obj(j, "email")?.let { e ->
                    MyEmail(
                        address = str(e, "address"),
                        needed = bool(e, "needed") ?: false,
                        deadline = str(e, "deadline"),
                        overdue = bool(e, "overdue") ?: false,
                        verified = bool(e, "verified") ?: false,
                        canVerify = bool(e, "canVerify") ?: false,
                    )
                },
            )
    }
}

/** Someone the user has blocked; only the id is needed to unblock them. */
data class BlockedPerson(val id: String, val name: String)

/** The account's contact address and where its verification stands. */
data class MyEmail(
    val address: String?,
    val needed: Boolean,
    val deadline: String?,
    val overdue: Boolean,
    val verified: Boolean,
    val canVerify: Boolean,
)
