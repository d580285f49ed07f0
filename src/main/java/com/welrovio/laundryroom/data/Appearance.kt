package com.welrovio.laundryroom.data

/**
 * The server's appearance payload: the account's saved pick, the theme that applies
 * when none is, and the catalogue of themes this account may wear.
 *
 * The raw JSON is kept too, so it can be stored as received.
 */
data class Appearance(
    /** The saved theme id — "classic" when the payload names none. */
    val theme: String,
    val mine: Boolean,
    /** The default theme id; the saved pick when the payload names none. */
    val default: String,
    /** The catalogue, in the server's order. Never empty. */
    val themes: List<AppTheme>,
    /** The original payload. */
    val raw: Map<String, Any?>,
) {
    /** The theme the UI paints with: the given or saved pick if present, else the
     *  default, else the first theme in the catalogue. */
    fun current(pick: String? = null): AppTheme? {
        // An explicit pick wins over the saved one; an id not in the catalogue falls through to
        // the default, then to the first theme.
        val id = pick ?: theme
        return themes.firstOrNull { it.id == id }
            ?: themes.firstOrNull { it.id == default }
            ?: themes.firstOrNull()
    }

    companion object {
        fun from(j: Map<String, Any?>): Appearance? {
            // Themes that fail to parse are skipped; with none left there is no appearance at all.
            val themes = j.objects("themes").mapNotNull { AppTheme.from(it) }
            if (themes.isEmpty()) return null
            val saved = j.str("theme") ?: "classic"
            return Appearance(
                theme = saved,
                mine = j.bool("mine") ?: false,
                default = j.str("default") ?: saved,
                themes = themes,
                raw = j,
            )
        }
    }
}
