/*
 * Turns a decoded JSON map into an announcement record and decides, on each read, whether
 * translated text should be shown instead of the original. The companion factory sets every field,
 * turning blank tag, icon, lang and by values into null so display code only has to null-check.
 * The translation check compares the post's language with the device's current default locale, so
 * a locale change applies without re-parsing.
 */
package com.welrovio.laundryroom.data

import java.util.Locale

/**
 * One posted announcement, parsed from a JSON object.
 */
data class Announcement(
    val id: Int,
    val text: String,
    val tag: String? = null,
    val pinned: Boolean = false,
    val posted: String? = null,
    val until: String? = null,
    val path: String? = null,
    val icon: String? = null,
    val lang: String? = null,
    val translation: Translation? = null,
    val phase: String? = null,
    val by: String? = null,
    val notify: Boolean = false,
    val notified: Boolean = false,
    val starts: String? = null,
    val startsLocal: String? = null,
    val untilDay: String? = null,
    val guests: Boolean? = null,
) {
    /** Translated text of the announcement, when present. */
    data class Translation(val text: String, val fromName: String?)

    /** True when a translation exists and the post's language differs from the device language. */
    val prefersTranslation: Boolean
        get() = translation != null && lang != null &&
            Locale.getDefault().language.lowercase() != lang.lowercase()

    companion object {
        fun from(j: Map<String, Any?>): Announcement? {
            // An entry without a usable id is dropped rather than given a placeholder, so callers
            // must handle a null result.
            val id = j.int("id") ?: return null
            // A translation object with missing or blank text yields no Translation, even when
            // fromName is present.
            val tr = j.obj("translation")?.let { t ->
                t.str("text")?.takeIf { it.isNotBlank() }
                    ?.let { text -> Translation(text, t.str("fromName")) }
            }
            return Announcement(
                id = id,
                text = j.str("text").orEmpty(),
                tag = j.str("tag").takeIf { !it.isNullOrBlank() },
                pinned = j.bool("pinned") ?: false,
                posted = j.str("posted"),
                until = j.str("until"),
                path = j.str("path"),
                icon = j.str("icon").takeIf { !it.isNullOrBlank() },
                lang = j.str("lang").takeIf { !it.isNullOrBlank() },
                translation = tr,
                phase = j.str("phase"),
                by = j.str("by").takeIf { !it.isNullOrBlank() },
                notify = j.bool("notify") ?: false,
                notified = j.bool("notified") ?: false,
                starts = j.str("starts"),
                startsLocal = j.str("startsLocal"),
                untilDay = j.str("untilDay"),
                guests = j.bool("guests")
            )
        }
    }
}
