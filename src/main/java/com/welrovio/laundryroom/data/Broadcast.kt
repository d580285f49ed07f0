/*
 * Builds an immutable Broadcast from a string-keyed map, with nested delivery stats and the people
 * who asked for help. The companion `from` reads each key through small map helpers and fills in
 * defaults for missing values. It returns null when no integer `id` is read. A missing `stats`
 * object gives null stats, and `needHelp` entries without an id are dropped.
 */
package com.welrovio.laundryroom.data

/**
 * One broadcast. `title` / `body` plus the optional English `titleEn` /
 * `bodyEn`. `stats` carries delivery metrics and may be null.
 * `myResponse` is the acting user's own response. `canResolve` /
 * `canRetract` gate the resolve and retract actions.
 */
data class Broadcast(
    val id: Int,
    val emoji: String,
    val title: String,
    val body: String?,
    val titleEn: String?,
    val bodyEn: String?,
    val askSafe: Boolean,
    val from: String,
    val fromMe: Boolean,
    val at: String,
    val status: String,
    val resolvedAt: String?,
    val myResponse: String?,
    val canResolve: Boolean,
    val canRetract: Boolean,
    val stats: Stats?,
    val needHelp: List<Person>,
) {
    /**
     * Missing counters default to 0, but `noAnswer` stays null so that an absent value is kept
     * apart from a real zero.
     */
    data class Stats(
        val recipients: Int,
        val delivered: Int,
        val read: Int,
        val safe: Int,
        val help: Int,
        val noAnswer: Int?,
    )

    /**
     * When the source map lacks them, `name` and `at` fall back to empty strings, while `room`
     * stays nullable.
     */
    data class Person(
        val id: String,
        val name: String,
        val room: String?,
        val at: String,
    )

    /** English title and body joined, or null when neither is present. */
    val english: String?
        get() = listOfNotNull(titleEn, bodyEn).joinToString(" — ").takeIf { it.isNotEmpty() }

    companion object {
        /**
         * Example: a map holding only id 7 gives emoji "⚠️", title "Emergency", from "An RA",
         * status "live", every flag false, null stats and an empty needHelp list.
         */
        fun from(j: Map<String, Any?>): Broadcast? {
            // The id is the only required field; everything else has a default.
            val id = j.int("id") ?: return null

            val statsObj = j.obj("stats")
            // With no stats object there is no Stats at all, rather than a zeroed one, so callers
            // can tell that metrics are absent.
            val stats = statsObj?.let {
                Stats(
                    recipients = it.int("recipients") ?: 0,
                    delivered = it.int("delivered") ?: 0,
                    read = it.int("read") ?: 0,
                    safe = it.int("safe") ?: 0,
                    help = it.int("help") ?: 0,
                    noAnswer = it.int("noAnswer"),
                )
            }

            // An entry without an id is skipped on its own instead of making the whole broadcast
            // fail.
            val needHelp = j.objects("needHelp").mapNotNull { p ->
                val pid = p.str("id") ?: return@mapNotNull null
                Person(
                    id = pid,
                    name = p.str("name") ?: "",
                    room = p.str("room"),
                    at = p.str("at") ?: "",
                )
            }

            return Broadcast(
                id = id,
                emoji = j.str("emoji") ?: "⚠️",
                title = j.str("title") ?: "Emergency",
                body = j.str("body"),
                titleEn = j.str("titleEn"),
                bodyEn = j.str("bodyEn"),
                askSafe = j.bool("askSafe") ?: false,
                from = j.str("from") ?: "An RA",
                fromMe = j.bool("fromMe") ?: false,
                at = j.str("at") ?: "",
                status = j.str("status") ?: "live",
                resolvedAt = j.str("resolvedAt"),
                myResponse = j.str("myResponse"),
                canResolve = j.bool("canResolve") ?: false,
                canRetract = j.bool("canRetract") ?: false,
                stats = stats,
                needHelp = needHelp,
            )
        }
    }
}
