/*
 * Builds a facility status record from a string-keyed map of untyped values.
 */
package com.welrovio.laundryroom.data

/**
 * Live status chip for a facility.
 */
data class FacStatus(
    val tone: String,
    val label: String,
    val emoji: String?,
    val name: String?,
    val count: Int,
    val ready: Int,
) {
    companion object {
        /**
         * When a lookup yields null, tone and label become empty strings, count and ready become
         * zero, and emoji and name stay null.
         */
        fun from(j: Map<String, Any?>) = FacStatus(
            tone = str(j, "tone") ?: "",
            label = str(j, "label") ?: "",
            emoji = str(j, "emoji"),
            name = str(j, "name"),
            count = int(j, "count") ?: 0,
            ready = int(j, "ready") ?: 0,
        )
    }
}
