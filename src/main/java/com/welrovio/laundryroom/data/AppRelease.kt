/*
 * Parses an update-check response into a release record, returning null when no update is offered
 * or the payload fails validation.
 */
package com.welrovio.laundryroom.data

import java.util.Locale

/** One app release available for update. */
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val size: Long,
    val sha256: String,
) {
    companion object {
        fun from(j: Map<String, Any?>): AppRelease? {
            if (j.bool("available") != true) return null
            val code = j.int("versionCode") ?: return null
            // Lowercasing first means an uppercase hex digest still passes the 64-character check
            // below.
            val sha = j.str("sha256")?.lowercase() ?: return null
            // Reject non-positive version codes and malformed hashes.
            if (code <= 0 || !sha.matches(Regex("[0-9a-f]{64}"))) return null
            return AppRelease(
                versionCode = code,
                versionName = j.str("versionName") ?: code.toString(),
                size = j.double("size")?.toLong() ?: 0L,
                sha256 = sha,
            )
        }
    }
}
