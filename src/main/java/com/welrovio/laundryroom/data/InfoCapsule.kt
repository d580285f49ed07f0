package com.welrovio.laundryroom.data

/*
 * A small info card: `text` is the headline and `detail` the body. Optional:
 * `url` (an external link), `art` (the card glyph override) and `page` (an
 * internal page, read from the server's `link` field).
 */
data class InfoCapsule(
    val id: String,
    val icon: String?,
    val text: String,
    val tone: String?,
    val detail: String?,
    val url: String?,
    /** Optional card-glyph override. */
    val art: String? = null,
    /** Internal page path, taken from the server's `link` field. */
    val page: String? = null,
) {
    /** [url] when it is an `https://` link, otherwise null. */
    val link: String?
        get() = url?.takeIf { it.lowercase().startsWith("https://") }

    /** True when [page] is a surroundings route. */
    val opensSurrounding: Boolean get() =
        page?.let { it.endsWith("/surrounding") || it.contains("/surrounding/") } == true

    /** True when [page] is `/safety` or `/safety/<id>`. */
    val opensSafety: Boolean get() =
        page?.let { it == "/safety" || it.startsWith("/safety/") } == true

    /** The number in [page] after an optional `/safety/` prefix, or null. */
    val safetyBroadcast: Int? get() = page?.removePrefix("/safety/")?.toIntOrNull()

    /** The art name to draw: [art], else the icon's mapped name, else the icon itself. */
    val artName: String?
        get() = art ?: ART_FOR_ICON[icon] ?: icon

    /**
     * Icons with no entry pass through unchanged: "drop" draws "humidity", while an unlisted icon
     * draws under its own name.
     */
    companion object {
        /** Icon value → art name, for capsules that send no `art`. */
        val ART_FOR_ICON: Map<String, String> = mapOf(
            "door" to "walk-in", "calendar" to "calendar", "clock" to "timer",
            "info" to "info", "warn" to "warning", "wrench" to "wrench",
            "sun" to "sun", "cloud" to "cloud", "rain" to "rain", "snow" to "snow",
            "music" to "music", "drop" to "humidity", "moon" to "moon", "bus" to "bus"
        )

        /**
         * Returns null when id or text is missing. Blank detail, url, art or link become null, so
         * the getters treat blank as absent.
         */
        fun from(j: JsonMap): InfoCapsule? {
            val id = j.str("id") ?: return null
            val text = j.str("text") ?: return null   // a capsule always has its text
            // The server's `link` field fills page, not the `link` getter, which only filters url.
            return InfoCapsule(
                id = id,
                icon = j.str("icon"),
                text = text,
                tone = j.str("tone"),
                detail = j.str("detail")?.takeIf { it.isNotBlank() },
                url = j.str("url")?.takeIf { it.isNotBlank() },
                art = j.str("art")?.takeIf { it.isNotBlank() },
                page = j.str("link")?.takeIf { it.isNotBlank() }
            )
        }
    }
}
