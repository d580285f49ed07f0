/*
 * Turns a loosely typed map body into an immutable view model for a building's home screen.
 * BuildingHome.from reads the top-level keys and hands announcements, events and avatars to their
 * own parsers. It builds posts, incidents, member faces, the layout and the housing card itself,
 * and drops any post, incident or face whose id is missing. Layout.from reads the nested layout
 * object. Its ordered and label methods then choose which section keys render, and in what order
 * and under what text, falling back to DEFAULT and LABELS.
 */
package com.welrovio.laundryroom.data

/**
 * A building's home screen data: title, announcements, events, public posts,
 * incidents, members, the section layout and the optional Housing Office card.
 */
data class BuildingHome(
    val title: String,
    val announcements: List<Announcement>,
    val eventCount: Int,
    val events: List<PeekEvent>,
    val posts: List<Post>,
    val incidents: List<Inc>,
    val memberCount: Int,
    val faces: List<Face>,
    val layout: Layout = Layout(),
    /** The Housing Office card — null when the body carries no housing object. */
    val housing: Housing? = null,
) {
    /** A public post, anonymous or named. */
    data class Post(
        val id: Int,
        val anon: Boolean,
        val name: String?,
        val text: String,
        val at: String,
        val floor: String,
    )

    /**
     * An incident row whose sub is a subtitle already built by from(), so the view does no
     * formatting of its own.
     */
    data class Inc(
        val id: Int,
        val emoji: String,
        val title: String,
        val sub: String,
    )

    data class Face(val id: String, val name: String, val avatar: Avatar)

    /**
     * Blank phone, note, hours, url and urlLabel become null when parsed, so a non-null value
     * always has text. shownNow is null when the body has no boolean for it.
     */
    data class Housing(
        val label: String,
        val phone: String?,
        val note: String?,
        val hours: String?,
        val shownNow: Boolean?,
        val url: String?,
        val urlLabel: String?,
    )

    /** The section order, hidden sections, ownership flag and section labels. */
    data class Layout(
        val order: List<String> = DEFAULT,
        val hidden: List<String> = emptyList(),
        val mine: Boolean = false,
        val labels: Map<String, String> = LABELS,
    ) {
        /** Label resolution — layout label, LABELS fallback,
         *  then the raw key, so a section key never shows blank. */
        fun label(k: String): String = labels[k] ?: LABELS[k] ?: k
        /** Valid, known keys in their saved order, missing sections appended. */
        fun ordered(): List<String> {
            // Unknown keys are removed and duplicates keep their first position, so
            // ["posts","bogus","posts","tools"] becomes ["posts","tools"].
            val saved = order.filter { it in DEFAULT }.distinct()
            // Continuing that example, this gives posts, tools, housing, announcements, events,
            // incidents, members: each DEFAULT key exactly once. Hidden sections are not removed
            // here, so callers must filter them.
            return saved + DEFAULT.filter { it !in saved }
        }

        companion object {
            /** Built-in default section order, used when the layout carries no order. */
            val DEFAULT = listOf(
                "housing", "tools", "announcements", "events", "posts",
                "incidents", "members",
            )
            /**
             * Every DEFAULT key has an entry, so label() only falls through to the raw key for
             * unknown keys.
             */
            val LABELS = mapOf(
                "housing" to "Housing Office",
                "tools" to "Housing tools",
                "announcements" to "Announcements",
                "events" to "Events",
                "posts" to "Posts for everyone",
                "incidents" to "Incidents",
                "members" to "Members",
            )

            fun from(j: Map<String, Any?>): Layout {
                // A missing or non-list value gives an empty list, and non-string elements are
                // skipped.
                fun strs(k: String) =
                    (j[k] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
                // Unknown keys are kept at this stage, and ordered() discards them later.
                val order = strs("order").ifEmpty { DEFAULT }
                val hidden = strs("hidden")
                // Only an explicit true sets mine, and a missing or null value counts as false.
                val mine = j.bool("mine") == true
                val secs = j.objects("sections")
                // A section without a key is skipped, and one without a label uses its key. A
                // repeated key keeps the later label. If no section yields an entry, all of LABELS
                // is used. A partial map is still completed per key by label().
                val labels = secs
                    .mapNotNull { s -> s.str("key")?.let { k -> k to (s.str("label") ?: k) } }
                    .toMap().ifEmpty { LABELS }
                return Layout(order, hidden, mine, labels)
            }
        }
    }

    companion object {
        /** Parse a home body into the view model; absent fields fall back to defaults. */
        fun from(j: Map<String, Any?>): BuildingHome {
            // When the events or members object is absent, the counts become 0 and the lists
            // empty. The counts come from the body, not from list sizes, so they can differ.
            val ev = j.obj("events")
            val m = j.obj("members")
            return BuildingHome(
                title = j.str("title") ?: "",
                announcements = j.objects("announcements").mapNotNull { o ->
                    Announcement.from(o)
                },
                eventCount = ev?.int("count") ?: 0,
                events = ev?.objects("list")?.mapNotNull { o ->
                    PeekEvent.from(o)
                } ?: emptyList(),
                posts = j.objects("posts").mapNotNull { o ->
                    o.int("id")?.let {
                        // A post needs an integer id. anon is true only for an explicit true, name
                        // stays nullable, and the other text fields default to empty strings.
                        Post(
                            id = it,
                            anon = o.bool("anon") == true,
                            name = o.str("name"),
                            text = o.str("text") ?: "",
                            at = o.str("at") ?: "",
                            floor = o.str("floor") ?: "",
                        )
                    }
                },
                incidents = j.objects("incidents").mapNotNull { o ->
                    o.int("id")?.let {
                        // Subtitle priority: where "Laundry" with fromFloor "3F" gives "Laundry ·
                        // 3F". A blank where with "3F" gives "3F". If both are blank,
                        // categoryLabel is used, then "".
                        Inc(
                            id = it,
                            emoji = o.str("emoji") ?: "🚩",
                            title = o.str("title") ?: "",
                            sub = o.str("where")?.takeIf { w -> w.isNotBlank() }
                                ?.let { w ->
                                    o.str("fromFloor")?.takeIf { f -> f.isNotBlank() }
                                        ?.let { f -> "$w · $f" } ?: w
                                }
                                ?: o.str("fromFloor")?.takeIf { f -> f.isNotBlank() }
                                ?: o.str("categoryLabel") ?: "",
                        )
                    }
                },
                memberCount = m?.int("count") ?: 0,
                faces = m?.objects("faces")?.mapNotNull { o ->
                    o.str("id")?.let { id ->
                        Face(
                            id = id,
                            name = o.str("name") ?: "",
                            avatar = Avatar.from(o.obj("avatar")),
                        )
                    }
                } ?: emptyList(),
                layout = j.obj("layout")?.let { Layout.from(it) } ?: Layout(),
                housing = j.obj("housing")?.let { h ->
                    Housing(
                        label = h.str("label") ?: "Housing Office",
                        phone = h.str("phone")?.takeIf { it.isNotBlank() },
                        note = h.str("note")?.takeIf { it.isNotBlank() },
                        hours = h.str("hours")?.takeIf { it.isNotBlank() },
                        shownNow = h.bool("shownNow"),
                        url = h.str("url")?.takeIf { it.isNotBlank() },
                        urlLabel = h.str("urlLabel")?.takeIf { it.isNotBlank() },
                    )
                },
            )
        }
    }
}
