package com.welrovio.laundryroom.data

/** The admin overview payload: machines, bookings, users, settings and the dashboard sections. */
data class AdminOverview(
    val announcement: String,
    val machines: List<AdminMachine>,
    val bookings: List<AdminBooking>,
    val users: List<AdminUser>,
    /** Admin may mark a machine in use. */
    val canMarkInUse: Boolean = false,
    /** Admin may give an unnamed user a display name. */
    val canNameUnknown: Boolean = false,
    /** Admin may tag a mark with one of [markTags]. */
    val canTagMarks: Boolean = false,
    /** The configured mark tags, as key/label pairs to pick from. */
    val markTags: List<MarkTag> = emptyList(),
    /** Admin may assign a booking to another user. */
    val canAssignUser: Boolean = false,
    /** Configured mark duration (minutes). */
    val forceMinutes: Int = 60,
    val maxMarkMinutes: Int = 240,
    /** Max characters accepted for an announcement. */
    val announceMax: Int = 300,
    /** Whether the admin can notify residents when composing an announcement. */
    val canNotifyAnnounce: Boolean = false,
    // ── Settings inputs ────────────────────────────────────────────────────────
    val room: AdminRoom? = null,
    val settings: AdminSettings? = null,
    /** The announcement tag, if one is set (`null` = none). */
    val announcementTag: String? = null,
    /** The available announcement tag keys. */
    val announceTags: List<String>? = null,
    // ── Presence ───────────────────────────────────────────────────────────────
    /** Client presence counts (see [knowsClients]). */
    val clientSummary: List<ClientCount> = emptyList(),
    // ── Dashboard ──────────────────────────────────────────────────────────────
    /** Feed badges (counts). Null when the section was absent. */
    val feeds: Feeds? = null,
    /** IoT device count (`iot.devices` size); null when the section was absent. */
    val iotDevices: Int? = null,
    /** How many of those devices report online. */
    val iotOnline: Int = 0,
    // ── Announcements ──────────────────────────────────────────────────────────
    /** The announcements section. Null when absent. */
    val announcements: AdminAnnouncements? = null,
    // ── Facilities ─────────────────────────────────────────────────────────────
    /** The facilities section. Null when withheld (no `types` key). */
    val facilities: AdminFacilities? = null
) {
    /** Whether any presence data exists: a client summary or any user's client rows. */
    val knowsClients: Boolean
        get() = clientSummary.isNotEmpty()
            || users.any { it.clients.isNotEmpty() }

    /**
     * Minute choices offered when marking a machine in use: a fixed spread plus the configured
     * [forceMinutes], limited to 1..[maxMarkMinutes], distinct and sorted.
     */
    val markMinuteChoices: List<Int>
        get() = (listOf(15, 30, 45, 60, 90, 120, 180, 240) + forceMinutes)
            .filter { it in 1..maxMarkMinutes }.distinct().sorted()

    companion object {
        // Builds the overview from a decoded JSON map. A missing flag means false. forceMinutes is
        // clamped to 1..240 on its own, not to maxMarkMinutes, so a value above maxMarkMinutes is
        // left out of markMinuteChoices. For example, forceMinutes 75 with maxMarkMinutes 120
        // gives 15, 30, 45, 60, 75, 90, 120, and a sent 300 becomes 240. maxMarkMinutes is kept at
        // 1 or more, so that range is never empty. A mark tag without a non-empty label is
        // dropped, and its key falls back to the label. A blank announcementTag becomes null.
        // announceTags is null when the key is absent or not a list, and blank entries are
        // skipped. iotDevices is null without an "iot" object. A device counts as online only when
        // "online" is true.
        fun from(j: Map<String, Any?>): AdminOverview = AdminOverview(
            announcement = j.str("announcement") ?: "",
            machines = j.objects("machines").mapNotNull { AdminMachine.from(it) },
            bookings = j.objects("bookings").mapNotNull { AdminBooking.from(it) },
            users = j.objects("users").mapNotNull { AdminUser.from(it) },
            canMarkInUse = j.bool("canMarkInUse") ?: false,
            canNameUnknown = j.bool("canNameUnknown") ?: false,
            canTagMarks = j.bool("canTagMarks") ?: false,
            markTags = j.objects("markTags").mapNotNull { m ->
                m.str("label")?.takeIf { it.isNotEmpty() }?.let { l -> MarkTag(m.str("key") ?: l, l) }
            },
            canAssignUser = j.bool("canAssignUser") ?: false,
            forceMinutes = (j.int("forceMinutes") ?: 60).coerceIn(1, 240),
            maxMarkMinutes = (j.int("maxMarkMinutes") ?: 240).coerceAtLeast(1),
            announceMax = (j.int("announceMax") ?: 300).coerceAtLeast(1),
            canNotifyAnnounce = j.bool("canNotifyAnnounce") ?: false,
            room = j.obj("room")?.let { AdminRoom.from(it) },
            settings = j.obj("settings")?.let { AdminSettings.from(it) },
            announcementTag = j.str("announcementTag")?.takeIf { it.isNotBlank() },
            announceTags = (j["announceTags"] as? List<*>)?.mapNotNull { (it as? String)?.takeIf { s -> s.isNotBlank() } },
            clientSummary = j.objects("clientSummary").mapNotNull { ClientCount.from(it) },
            // Feed badges and IoT device counts for the dashboard.
            feeds = j.obj("feeds")?.let { f -> Feeds.from(f) },
            iotDevices = j.obj("iot")?.objects("devices")?.size,
            iotOnline = j.obj("iot")?.objects("devices")?.count { it.bool("online") == true } ?: 0,
            announcements = j.obj("announcements")?.let { a -> AdminAnnouncements.from(a) },
            // `types` marks the facilities section as present: without it the section is
            // withheld; `types` may still be an empty list.
            facilities = j.obj("facilities")?.takeIf { "types" in it }
                ?.let { f -> AdminFacilities.from(f) },
        )
    }
}
