/*
 * Turns a server's JSON object for an action into a typed result, reading each field by key and
 * keeping the whole map alongside.
 */
package com.welrovio.laundryroom.data

/** Parsed server response to an action; [raw] keeps the full JSON object. */
data class ActionResult(
    val ok: Boolean,
    val message: String?,
    val warning: String?,
    val error: String?,
    val who: String?,
    val since: String?,
    val name: String?,
    val canAsk: Boolean? = null,
    val ask: String? = null,
    val reported: Boolean = false,
    val raw: Map<String, Any?> = emptyMap(),
) {
    companion object {
        /**
         * ok and reported fall back to false when bool gives null, while canAsk stays null, so an
         * absent key differs from false.
         */
        fun from(j: Map<String, Any?>): ActionResult = ActionResult(
            ok = bool(j, "ok") ?: false,
            message = str(j, "message"),
            warning = str(j, "warning"),
            error = str(j, "error"),
            who = str(j, "who"),
            since = str(j, "since"),
            name = str(j, "name"),
            canAsk = bool(j, "canAsk"),
            ask = str(j, "ask"),
            reported = bool(j, "reported") ?: false,
            raw = j,
        )
    }
}
