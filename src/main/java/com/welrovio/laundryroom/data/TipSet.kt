package com.welrovio.laundryroom.data

/* A set of washing tips: a title, an optional intro, tools and quick tips.
 * A set without a title, or without any tools and tips, is dropped.
*/
data class TipSet(
    val title: String,
    val intro: String?,
    val tools: List<TipTool>,
    val tips: List<QuickTip>,
) {
    companion object {
        fun from(j: Map<String, Any?>): TipSet? {
            // Only a null title drops the set; a blank title is not checked here.
            val title = str(j, "title") ?: return null
            val tools = objects(j, "tools").mapNotNull { TipTool.from(it) }
            val tips = objects(j, "tips").mapNotNull { QuickTip.from(it) }
            // Entries that fail to parse are already removed, so a set holding only invalid tools
            // and tips is dropped too.
            if (tools.isEmpty() && tips.isEmpty()) return null
            return TipSet(title, str(j, "intro")?.ifBlank { null }, tools, tips)
        }
    }
}
