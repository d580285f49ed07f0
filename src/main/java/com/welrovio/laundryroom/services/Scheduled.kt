/*
 * Holds one queued local notification and converts it to and from a JSON-style map with string
 * keys.
 */
package com.welrovio.laundryroom.services

import com.welrovio.laundryroom.data.double
import com.welrovio.laundryroom.data.int
import com.welrovio.laundryroom.data.str

/** One queued local notification. */
data class Scheduled(
  val key: String,
  val at: Long,
  val kind: String,
  val title: String,
  val body: String,
  val ref: Int,
) {
  fun toJson(): Map<String, Any?> = mapOf(
    "key" to key, "at" to at, "kind" to kind, "title" to title, "body" to body, "ref" to ref,
  )

  companion object {
    fun from(j: Map<String, Any?>): Scheduled? {
      val key = j.str("key") ?: return null
      // at is read as a double and then truncated to a Long, so 5.9 becomes 5.
      val at = j.double("at")?.toLong() ?: return null
      val kind = j.str("kind") ?: return null
      // A missing title or body becomes an empty string, and a missing ref becomes 0.
      return Scheduled(key, at, kind, j.str("title").orEmpty(), j.str("body").orEmpty(), j.int("ref") ?: 0)
    }
  }
}
