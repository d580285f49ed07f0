package com.welrovio.laundryroom.data

/** One Housing message thread. `unread` is how many posts the resident
 *  hasn't seen. `resident`, `room` and `floor` say who the thread is about;
 *  `waiting` is whether it's waiting on housing. */
data class HmsgThread(
    val id:       Int,
    val subject:  String,
    val closed:   Boolean,
    val unread:   Int,
    val posts:    List<HmsgPost>,
    val resident: String? = null,
    val room:     String? = null,
    val floor:    String? = null,
    val waiting:  Boolean = false,
) {
    companion object {
        /**
         * Returns null only when the id is missing. Any other missing field gets a default: empty
         * subject, zero unread, and open unless status is exactly "closed".
         */
        fun from(j: JsonMap): HmsgThread? {
            val id = j.int("id") ?: return null
            return HmsgThread(
                id = id,
                subject = j.str("subject").orEmpty(),
                closed = j.str("status") == "closed",
                unread = j.int("unread") ?: 0,
                // Posts without an id are skipped.
                posts = j.objects("posts").mapNotNull { p ->
                    val postId = p.int("id") ?: return@mapNotNull null
                    // A post with no fromHousing flag counts as the resident's own. Missing text
                    // or time become empty strings.
                    HmsgPost(
                        postId,
                        p.bool("fromHousing") ?: false,
                        p.str("text").orEmpty(),
                        p.str("at").orEmpty(),
                    )
                },
                resident = j.str("resident"),
                room = j.str("room"),
                floor = j.str("floor"),
                waiting = j.bool("waiting") ?: false,
            )
        }
    }
}
