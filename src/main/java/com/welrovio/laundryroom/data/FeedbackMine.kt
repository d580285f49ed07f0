package com.welrovio.laundryroom.data

/**
 * Whether feedback is open, the kinds (key to label pairs), the limit, and the
 * person's own sent feedback.
 */
data class FeedbackMine(
    val on: Boolean,
    val kinds: List<Pair<String, String>>,
    val max: Int,
    val mine: List<FeedbackItem>,
) {
    companion object {
        fun from(j: Map<String, Any?>): FeedbackMine {
            val on = bool(j, "on") ?: false
            // The kinds arrive as a {key to label} object; keep their order and prefer
            // the server's labels over our own copy.
            val kinds = (obj(j, "kinds") ?: emptyMap())
                .mapNotNull { (k, v) -> (v as? String)?.let { k to it } }
                .ifEmpty { FeedbackTexts.KINDS }
            // Without a "max" from the server, the limit is 1000.
            val max = int(j, "max") ?: 1000
            // Sent items lacking an id are skipped, not failed on.
            val mine = objects(j, "mine").mapNotNull(FeedbackItem::from)
            return FeedbackMine(on, kinds, max, mine)
        }
    }
}
