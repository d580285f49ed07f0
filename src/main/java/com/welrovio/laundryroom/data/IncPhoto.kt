/*
 * Builds a photo from a parsed map, giving null when the map or its url is missing.
 */
package com.welrovio.laundryroom.data

data class IncPhoto(val url: String, val w: Int?, val h: Int?) {
    companion object {
        fun from(j: Map<String, Any?>?): IncPhoto? {
            j ?: return null
            val url = str(j, "url") ?: return null
            return IncPhoto(url, int(j, "w"), int(j, "h"))
        }
    }
}
