package com.welrovio.laundryroom.data

import androidx.compose.ui.graphics.Color

/**
 * A colour theme: a light and a dark palette, plus an optional floor pattern laid
 * over the background. Built from the server's JSON by [from].
 */
data class AppTheme(
    val id: String,
    val name: String,
    /** The theme's mark. */
    val emoji: String?,
    /** What makes the theme worth having; null when blank. */
    val about: String?,
    val light: Colors,
    val dark: Colors,
    val pattern: Pattern?,
) {
    /** The four colours a theme decides. */
    data class Colors(val bg: Color, val ink: Color, val accent: Color, val glass: Color)

    /** The floor pattern laid over the background. */
    data class Pattern(
        val url: String,
        /** Version string of the pattern file; empty when not given. */
        val v: String,
        val size: Double,
        val opacityLight: Double,
        val opacityDark: Double,
    )

    /** The palette for the side the appearance is on. */
    fun colors(dark: Boolean): Colors = if (dark) this.dark else light

    companion object {
        /** "#1a7f8e" → a Compose colour. Null for anything that isn't a 6-digit hex. */
        private fun hex(s: String?): Color? {
            // Surrounding spaces and one leading # are tolerated.
            val h = s?.trim()?.removePrefix("#") ?: return null
            if (h.length != 6) return null
            val v = h.toLongOrNull(16) ?: return null
            // Only RGB is read, so alpha is forced opaque: "#1a7f8e" becomes 0xFF1A7F8E.
            return Color(0xFF000000L or v)
        }

        /**
         * All four colours are required; one missing or malformed drops the whole palette.
         */
        private fun colors(j: Map<String, Any?>?): Colors? {
            if (j == null) return null
            val bg = hex(j.str("bg")) ?: return null
            val ink = hex(j.str("ink")) ?: return null
            val accent = hex(j.str("accent")) ?: return null
            val glass = hex(j.str("glass")) ?: return null
            return Colors(bg, ink, accent, glass)
        }

        /**
         * Null when the id or either palette is unusable; every other field has a fallback.
         */
        fun from(j: Map<String, Any?>): AppTheme? {
            val id = j.str("id") ?: return null
            val light = colors(j.obj("light")) ?: return null
            val dark = colors(j.obj("dark")) ?: return null
            val patternObj = j.obj("pattern")
            // Each opacity falls back on its own, so a payload giving only light keeps the dark
            // default of 0.09.
            val opacity = patternObj?.obj("opacity")
            // A pattern without a url is dropped rather than drawn.
            val pattern = patternObj?.let {
                Pattern(
                    url = it.str("url") ?: return@let null,
                    v = it.str("v") ?: "",
                    size = it.double("size") ?: 360.0,
                    opacityLight = opacity?.double("light") ?: 0.11,
                    opacityDark = opacity?.double("dark") ?: 0.09,
                )
            }
            return AppTheme(
                id = id,
                name = j.str("name") ?: id,
                emoji = j.str("emoji"),
                about = j.str("about")?.takeIf { it.isNotBlank() },
                light = light,
                dark = dark,
                pattern = pattern,
            )
        }
    }
}
