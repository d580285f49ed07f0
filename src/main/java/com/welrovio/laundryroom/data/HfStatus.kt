/*
 * Holds a status tone, label and nullable since value, with a factory that reads them from a
 * string-keyed map.
 */
package com.welrovio.laundryroom.data

data class HfStatus(val tone: String, val label: String, val since: String?) {
    /**
     * If j is null, tone and label become empty strings and since stays null; any null str result
     * is likewise replaced only for tone and label.
     */
    companion object { fun from(j: Map<String, Any?>?) = HfStatus(j?.str("tone").orEmpty(), j?.str("label").orEmpty(), j?.str("since")) }
}
