package com.welrovio.laundryroom.data

/** One inbox message. */
data class InboxItem(
    val id: Int,
    val title: String,
    val body: String,
    val kind: String? = null,
    /** Reference the message is tied to; null when empty. */
    val ref: String? = null,
    /** App-internal path the row opens; only kept when it starts with "/". */
    val path: String? = null,
) {
    val isAnnouncement: Boolean get() = kind == "announcement"
    /** True for any safety-alert kind. */
    val isEmergency: Boolean get() = kind == "urgent" || kind == "broadcast" || kind == "broadcasthelp"
    /** True when the message is shown as a safety alert; broadcasthelp is
     * shown as an ordinary message instead. */
    val shownAsSafety: Boolean get() = kind == "urgent" || kind == "broadcast"
    /** True for a takeover request (kind=takeover with a ref). A
     * kind=takeover message without the ref is not a request. */
    val isTakeover: Boolean get() = kind == "takeover" && ref != null

    companion object {
        fun from(j: JsonMap): InboxItem? {
            // A message without an integer id is rejected. Missing text fields become empty
            // strings.
            val id = j.int("id") ?: return null
            val pathStr = j.str("path")
            // An empty ref becomes null, so a takeover message with an empty ref is not a request.
            // A path without a leading "/" is dropped.
            return InboxItem(
                id = id,
                title = j.str("title") ?: "",
                body = j.str("body") ?: "",
                kind = j.str("kind"),
                ref = j.str("ref")?.takeIf { it.isNotEmpty() },
                path = pathStr?.takeIf { it.startsWith("/") },
            )
        }
    }
}
