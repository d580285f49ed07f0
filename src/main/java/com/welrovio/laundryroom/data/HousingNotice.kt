package com.welrovio.laundryroom.data

/** A housing notice shown to residents; the same notice staff see as [StaffHome.Sent]. */
data class HousingNotice(val id: Int, val title: String, val text: String, val by: String?, val at: String) {
    companion object {
        /** Null without an int id; a missing title, text or time reads as empty. */
        fun from(j: JsonMap): HousingNotice? {
            val id = j.int("id") ?: return null
            return HousingNotice(id, j.str("title") ?: "", j.str("text") ?: "", j.str("by"), j.str("at") ?: "")
        }
    }
}
