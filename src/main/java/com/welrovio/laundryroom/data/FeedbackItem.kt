package com.welrovio.laundryroom.data

/** One piece of feedback someone has sent. */
data class FeedbackItem(
    val id: Int,
    val kind: String,          // idea, bug, other
    val kindName: String,      // "Idea" / "Something's wrong" / "Something else"
    val text: String,
    /** Time the feedback was sent, or null. */
    val at: String?,
    val status: String,        // new or done
    val reply: String?,
    val repliedBy: String?,
    // Extra fields, null unless given:
    val name: String? = null,
    val client: String? = null,
    val device: String? = null,
    val page: String? = null,
) {
    /**
     * Only the exact string "done" counts; a missing status defaults to "new" and so reads as not
     * done.
     */
    val done: Boolean get() = status == "done"

    /**
     * A reply outranks the status, so a replied item reads "Replied" whether or not its status is
     * "done".
     */
    val statusLine: String get() = when {
        reply != null -> "Replied"
        done -> "Looked at"
        else -> "Sent"
    }

    companion object {
        fun from(j: Map<String, Any?>): FeedbackItem? {
            // Entries without an integer id give null and are dropped by callers; every other
            // missing field gets a default.
            val id = int(j, "id") ?: return null
            return FeedbackItem(
                id = id,
                kind = str(j, "kind") ?: "other",
                kindName = str(j, "kindName") ?: "Other",
                text = str(j, "text").orEmpty(),
                at = str(j, "at"),
                status = str(j, "status") ?: "new",
                reply = str(j, "reply"),
                repliedBy = str(j, "repliedBy"),
                name = str(j, "name"),
                client = str(j, "client"),
                device = str(j, "device"),
                page = str(j, "page"),
            )
        }
    }
}
