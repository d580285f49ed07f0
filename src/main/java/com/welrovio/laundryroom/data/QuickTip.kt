package com.welrovio.laundryroom.data

/** A short tip with an icon, a title, body text and an optional cover. */
data class QuickTip(val icon: String, val title: String, val text: String, val cover: String? = null) {
    companion object {
        fun from(j: JsonMap): QuickTip? {
            // Title is the only required field; without it the tip yields null.
            val title = j.str("title") ?: return null
            return QuickTip(j.str("icon") ?: "💡", title, j.str("text") ?: "", j.str("cover"))
        }
    }
}
