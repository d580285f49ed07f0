package com.welrovio.laundryroom.data

/** One user as the admin roster lists them. */
data class AdminUser(
    val id: String,
    val name: String,
    val me: Boolean,
    val admin: Boolean,
    val joined: String?,
    val lastSeen: String?,
    /** Defaults to "no" when the server leaves it out. */
    val password: String,
    val passkeys: Int,
    val devices: Int,
    val notifications: Boolean,
    val upcoming: Int,
    val locked: Boolean,
    val mustRename: Boolean = false,
    /** Sessions this person is signed in on. */
    val clients: List<ClientDevice> = emptyList(),
    /** Their current portrait. Null before one is set. */
    val avatar: Avatar? = null,
    /** Their laundry room, if they have one. */
    val room: String? = null,
    /** The room they've asked for, if that request is still open. */
    val roomRequest: String? = null,
    /** "pending", "guest", or null. */
    val floorStatus: String? = null,
    val floorLabel: String? = null,
    /** Facility grants for this account, each with an optional end date. */
    val access: List<MyFloor.Access> = emptyList(),
    val noPhotos: String? = null,
) {
    /** Marked pending, or still waiting on a room request. */
    val pending: Boolean get() = floorStatus == "pending" || roomRequest != null

    /**
     * Reads floorStatus only, so guest and pending can both be true when a guest still has a
     * roomRequest open.
     */
    val guest: Boolean get() = floorStatus == "guest"

    companion object {
        /**
         * Builds a user from one decoded JSON object of the roster.
         */
        fun from(j: Map<String, Any?>): AdminUser? {
            // Without an "id" the whole entry yields null, so a roster built with mapNotNull
            // silently skips it instead of failing.
            val id = j.str("id") ?: return null
            // Every other key is optional: missing flags become false, counts 0, lists empty.
            // Clients or grants that don't parse are dropped one by one without losing the user.
            return AdminUser(
                id = id,
                name = j.str("name").orEmpty(),
                me = j.bool("me") ?: false,
                admin = j.bool("admin") ?: false,
                joined = j.str("joined"),
                lastSeen = j.str("lastSeen"),
                password = j.str("password") ?: "no",
                passkeys = j.int("passkeys") ?: 0,
                devices = j.int("devices") ?: 0,
                notifications = j.bool("notifications") ?: false,
                upcoming = j.int("upcoming") ?: 0,
                locked = j.bool("locked") ?: false,
                mustRename = j.bool("mustRename") ?: false,
                clients = j.objects("clients").mapNotNull(ClientDevice::from),
                avatar = j.obj("avatar")?.let(Avatar::from),
                room = j.str("room"),
                roomRequest = j.str("roomRequest"),
                floorStatus = j.str("floorStatus"),
                floorLabel = j.str("floorLabel"),
                // The facility name is used both as the grant's id and its label.
                access = j.objects("access").mapNotNull { a ->
                    a.str("facility")?.let { MyFloor.Access(it, it, a.str("until")) }
                },
                noPhotos = j.str("noPhotos"),
            )
        }
    }
}
