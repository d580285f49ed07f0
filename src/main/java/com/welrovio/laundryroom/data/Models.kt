/*
 * Pulls typed lists from a parsed JSON map; a missing or non-list key yields an empty list.
 */
package com.welrovio.laundryroom.data

/**
 * Non-string elements are skipped, so ["a", 1] gives ["a"].
 */
internal fun Map<String, Any?>.strings(key: String): List<String> =
    (this[key] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()

// JSON numbers arrive as Double here.
internal fun Map<String, Any?>.ints(key: String): List<Int> =
    (this[key] as? List<*>)?.mapNotNull { (it as? Double)?.toInt() } ?: emptyList()
