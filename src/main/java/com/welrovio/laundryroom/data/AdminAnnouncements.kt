/*
 * Groups announcements from a JSON object into active, scheduled and expired lists with a capacity
 * limit.
 */
package com.welrovio.laundryroom.data

data class AdminAnnouncements(
    val active: List<Announcement>,
    val scheduled: List<Announcement>,
    val expired: List<Announcement>,
    val max: Int,
) {
    /**
     * Expired ones don't count; e.g. 12 active plus 8 scheduled with max 20 is full.
     */
    val full: Boolean get() = active.size + scheduled.size >= max

    companion object {
        fun from(j: Map<String, Any?>): AdminAnnouncements = AdminAnnouncements(
            active = objects(j, "active").mapNotNull { Announcement.from(it) },
            scheduled = objects(j, "scheduled").mapNotNull { Announcement.from(it) },
            expired = objects(j, "expired").mapNotNull { Announcement.from(it) },
            max = int(j, "max") ?: 20,
        )
    }
}
