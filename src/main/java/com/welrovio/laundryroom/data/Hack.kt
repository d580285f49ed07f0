/*
 * Holds one life hack and builds it from a parsed JSON map, returning null when no id is read so
 * HacksList can drop that entry.
 */
package com.welrovio.laundryroom.data

data class Hack(
    val id: Int,
    val category: String,
    val facility: String?,
    val facilityName: String?,
    val icon: String?,
    val title: String,
    val text: String?,
    val tool: TipTool?,
    val cover: Cover? = null,
) {
    companion object {
        fun from(j: Map<String, Any?>): Hack? {
            val id = j.int("id") ?: return null
            // A missing category becomes "other" and a missing title becomes empty; the other
            // absent fields stay null, and the tool is parsed only when a nested object is
            // present.
            return Hack(
                id = id,
                category = j.str("category") ?: "other",
                facility = j.str("facility"),
                facilityName = j.str("facilityName"),
                icon = j.str("icon"),
                title = j.str("title").orEmpty(),
                text = j.str("text"),
                tool = j.obj("tool")?.let { TipTool.from(it) },
                cover = Cover.from(j.obj("cover")),
            )
        }
    }
}
