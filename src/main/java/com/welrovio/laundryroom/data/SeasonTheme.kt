package com.welrovio.laundryroom.data

/**
 * The current contextual window theme: a season glow plus a list of
 * decorative props positioned along the window frame. `null` means no
 * theme — the app renders the glass as usual.
 */
data class SeasonTheme(
    val name: String,
    /** Glow accent colors, parsed from `#RRGGBB` strings. */
    val glow: List<Long>,
    val items: List<Item>,
) {
    /** A frame anchor for a prop. */
    enum class Place(val raw: String) {
        TopLeft("top-left"), TopRight("top-right"),
        HangLeft("hang-left"), HangRight("hang-right"),
        PeekLeft("peek-left"), PeekRight("peek-right"),
        BottomLeft("bottom-left"), BottomRight("bottom-right");

        /** True for placements on the left side of the frame. */
        val onLeft get() = this == TopLeft || this == HangLeft || this == PeekLeft || this == BottomLeft

        companion object {
            /**
             * A null or unknown string gives null, which drops the item.
             */
            fun from(raw: String?): Place? = entries.firstOrNull { it.raw == raw }
        }
    }

    data class Item(
        val id: String,
        val emoji: String,
        val place: Place,
        /** Dialogue label, e.g. "Pumpkin"; may be null. */
        val label: String?,
        /** Dialogue line shown when tapped. */
        val says: String?,
    )

    companion object {
        private val COLOR = Regex("^#[0-9a-fA-F]{6}$")

        /** Parses a theme from a sync payload object, or null when it has no
         *  usable name or no items. */
        fun from(json: Map<String, Any?>): SeasonTheme? {
            val name = json.str("name")?.takeIf { it.isNotBlank() } ?: return null

            // Any `items` list, even an empty one, disables the Halloween fallback, and an empty
            // list then yields no theme.
            val items: List<Item> = if (json["items"] is List<*>) {
                json.objects("items").mapNotNull { o ->
                    val emoji = o.str("emoji")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    val place = Place.from(o.str("place")) ?: return@mapNotNull null
                    // id falls back to the emoji; a blank `says` is stored as null.
                    Item(o.str("id") ?: emoji, emoji, place, o.str("label"), o.str("says")?.takeIf { it.isNotBlank() })
                }
            } else if (name == "halloween") {
                // Payloads without `items`: fall back to the built-in Halloween props.
                listOf(
                    Item("web", "🕸️", Place.TopLeft, null, null),
                    Item("spider", "🕷️", Place.HangRight, "Spider", json.str("spider")),
                    Item("ghost", "👻", Place.PeekLeft, "Ghost", json.str("ghost")),
                    Item("pumpkin", "🎃", Place.BottomRight, "Pumpkin", json.str("pumpkin")),
                )
            } else emptyList()
            // A name without any props is not a theme, whatever glow was sent.
            if (items.isEmpty()) return null

            // Malformed colors are dropped silently. "#FF8800" becomes 0xFF8800 = 16746496, with
            // no alpha byte.
            val glow = (json["glow"] as? List<*>)
                ?.mapNotNull { (it as? String)?.takeIf { c -> COLOR.matches(c) }?.substring(1)?.toLongOrNull(16) }
                .orEmpty()
            return SeasonTheme(name, glow, items)
        }
    }
}
