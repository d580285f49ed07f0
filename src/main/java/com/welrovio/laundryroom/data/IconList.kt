/*
 * Builds an icon catalogue from a JSON map: a version plus entries keyed by icon name, with null
 * returned only when the "icons" object is absent.
 */
package com.welrovio.laundryroom.data

data class IconList(
    val version: String,
    val icons: Map<String, Entry>,
) {
    data class Entry(
        val url: String,
        val v: String,
        val type: String,
        val custom: Boolean,
        val builtin: Boolean,
    )

    companion object {
        fun from(j: JsonMap): IconList? {
            val iconsObj = j.obj("icons") ?: return null
            val map = mutableMapOf<String, Entry>()
            for (name in iconsObj.keys) {
                // An entry that is not an object, or lacks "url" or "v", is skipped rather than
                // failing the list.
                val e = iconsObj.obj(name) ?: continue
                val url = e.str("url") ?: continue
                val v = e.str("v") ?: continue
                // Missing fields default: type "svg", custom false, builtin true.
                map[name] = Entry(url, v, e.str("type") ?: "svg", e.bool("custom") ?: false, e.bool("builtin") ?: true)
            }
            return IconList(j.str("version") ?: "", map)
        }
    }
}
