/*
 * Describes a cover look: an optional image with its width and height, a palette name, a colour
 * list and an auto flag. from builds one from a loosely typed map and always yields at least two
 * colours, falling back to the ocean pair like DEFAULT.
 */
package com.welrovio.laundryroom.data

data class Cover(
    val imageUrl: String?,
    val w: Int?,
    val h: Int?,
    val palette: String?,
    val colors: List<String>,
    val auto: Boolean,
) {
    companion object {
        /**
         * A linked map keeps the palettes in the order written when iterated.
         */
        val PALETTES = linkedMapOf(
            "sunset" to listOf("#FF8A5B", "#E9446A"),
            "ocean"  to listOf("#3BA0F2", "#4157D8"),
            "mint"   to listOf("#3CCB9A", "#1E8F7A"),
            "grape"  to listOf("#A06CF0", "#6A3FD1"),
            "lemon"  to listOf("#F9D648", "#F29E2E"),
            "berry"  to listOf("#F06292", "#B23A8C"),
            "forest" to listOf("#7CC46A", "#3C8D4C"),
            "dusk"   to listOf("#5B6EE1", "#2E2A6B"),
            "autumn" to listOf("#F2994A", "#B6522B"),
            "snow"   to listOf("#9EC9F0", "#5F7FB8"),
        )
        val DEFAULT = Cover(null, null, null, "ocean", PALETTES["ocean"]!!, auto = true)

        fun from(j: Map<String, Any?>?): Cover? {
            if (j == null) return null
            val img = j.obj("image")
            val pal = j.str("palette")
            // A colours list counts only if two or more string entries survive; otherwise the
            // named palette is used, and an unknown name falls back to ocean, e.g. ["#fff"] with
            // palette "mint" gives the mint pair.
            val cols = (j["colors"] as? List<*>)?.filterIsInstance<String>()
                ?.takeIf { it.size >= 2 }
                ?: (pal?.let { PALETTES[it] } ?: PALETTES["ocean"]!!)
            return Cover(
                imageUrl = img?.str("url"),
                w = img?.int("w"),
                h = img?.int("h"),
                palette = pal,
                colors = cols,
                auto = j.bool("auto") ?: true,
            )
        }
    }
}
