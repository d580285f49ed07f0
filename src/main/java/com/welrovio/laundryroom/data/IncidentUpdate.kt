/*
 * Turns one parsed map into an incident update and supplies display text for it. The verb property
 * looks up the update's kind in VERBS. An update whose kind is "autohousing" counts as automatic
 * and gets an empty verb instead. AUTO_REASONS holds sentences keyed by reason codes.
 */
package com.welrovio.laundryroom.data

/** One update on an incident. */
data class IncidentUpdate(
    val id: Int,
    val kind: String,
    val text: String?,
    val by: String,
    val mine: Boolean,
    val at: String,
    val photo: IncPhoto?,
    val status: String?,
    val canReport: Boolean,
) {
    /**
     * Only the exact kind "autohousing" counts, so verb returns "" for it without looking in
     * VERBS.
     */
    val isAuto get() = kind == "autohousing"

    /** The past-tense phrase for this update's kind; empty for automatic updates. */
    val verb: String? get() = if (isAuto) "" else VERBS[kind]

    companion object {
        /**
         * A kind not listed here, such as the default "comment", makes verb null rather than
         * empty.
         */
        val VERBS = mapOf(
            "fixed" to "said it's fixed",
            "still" to "said it's still a problem",
            "resolved" to "marked it resolved",
            "closed" to "closed it",
            "reopened" to "reopened it",
            "housing" to "reported it to Housing",
            "unhousing" to "said it isn't reported to Housing",
            "toldfloor" to "told everyone on the floor",
            "toldpeople" to "told a few people",
        )
        val AUTO_REASONS = mapOf(
            "noadmin" to "This floor has no RA yet, so it went straight to Housing.",
            "late" to "No admin on the floor picked it up within 18 hours.",
            "report" to "Someone reported it, and no admin on the floor has handled that yet.",
        )

        fun from(j: Map<String, Any?>): IncidentUpdate? {
            // A map without an id yields null. Any other missing field falls back: kind becomes
            // "comment", by and at become empty, and the flags become false.
            val id = int(j, "id") ?: return null
            return IncidentUpdate(
                id = id,
                kind = str(j, "kind") ?: "comment",
                text = str(j, "text"),
                by = str(j, "by") ?: "",
                mine = bool(j, "mine") ?: false,
                at = str(j, "at") ?: "",
                photo = obj(j, "photo")?.let { IncPhoto.from(it) },
                status = str(j, "status"),
                canReport = bool(j, "canReport") ?: false,
            )
        }
    }
}
