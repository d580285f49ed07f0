package com.welrovio.laundryroom.data

/** Feedback inbox view: the items and the count of open ones. */
data class FeedbackAdmin(
    val list: List<FeedbackItem>,
    val open: Int,
) {
    companion object {
        fun from(j: Map<String, Any?>): FeedbackAdmin {
            val list = objects(j, "list").mapNotNull { FeedbackItem.from(it) }
            // Read as sent, not counted from the list. Missing means 0.
            val open = int(j, "open") ?: 0
            return FeedbackAdmin(list, open)
        }
    }
}
