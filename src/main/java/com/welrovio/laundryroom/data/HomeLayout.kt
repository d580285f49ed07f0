package com.welrovio.laundryroom.data

/** Ordering of the sectioned home screen. */
data class HomeLayout(
    val order: List<String>,
    val mine: Boolean,
    /** The default layout. */
    val default: List<String>,
    /** key → display label, from the sections list, so custom sections resolve. */
    val labels: Map<String, String>,
    /** The sections the member turned off on their own page. */
    val hidden: List<String> = emptyList(),
) {
    /**
     * Falls back from the server's section labels to the built-in labels and then to the key
     * itself, so it never returns null.
     */
    fun label(key: String) = labels[key] ?: LABELS[key] ?: key

    companion object {
        val DEFAULT = listOf("laundry", "members", "cleaning", "posts", "events", "hacks")

        private val LABELS = mapOf(
            "laundry" to "Laundry room",
            "members" to "Members",
            "cleaning" to "Cleaning team",
            "posts" to "Posts",
            "events" to "Events",
            "hacks" to "Life hacks",
        )

        /** Saved order restricted to known sections, without duplicates,
         * followed by any known section missing from it. */
        fun ordered(h: HomeLayout?): List<String> {
            val o = h?.order ?: DEFAULT
            // Example: saved ["posts","x","posts","laundry"] gives known ["posts","laundry"], then
            // members, cleaning, events, hacks follow in default order.
            val known = o.filter { it in DEFAULT }.distinct()
            // A section added after this was saved never silently vanishes.
            return known + DEFAULT.filter { it !in known }
        }

        fun from(j: JsonMap): HomeLayout {
            fun strings(key: String) = (j[key] as? List<*>)?.mapNotNull { it as? String }.orEmpty()
            // A missing list, or one holding no strings, falls back to DEFAULT.
            val order = strings("order").ifEmpty { DEFAULT }
            val mine = j.bool("mine") ?: false
            val default = strings("default").ifEmpty { DEFAULT }
            // Sections without a key are dropped, and a missing label shows the key. For duplicate
            // keys, the last one wins.
            val labels = j.objects("sections")
                .mapNotNull { s -> s.str("key")?.let { k -> k to (s.str("label") ?: k) } }
                .toMap()
            return HomeLayout(order, mine, default, labels, strings("hidden"))
        }
    }
}
