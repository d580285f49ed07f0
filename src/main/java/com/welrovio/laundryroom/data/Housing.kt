/*
 * Keeps only the Boolean, or only the String, entries of a loosely typed map; null counts as
 * empty.
 */
package com.welrovio.laundryroom.data

fun boolMap(j: Map<String, Any?>?): Map<String, Boolean> =
    (j ?: emptyMap()).mapNotNull { (k, v) -> (v as? Boolean)?.let { k to it } }.toMap()

fun strMap(j: Map<String, Any?>?): Map<String, String> =
    (j ?: emptyMap()).mapNotNull { (k, v) -> (v as? String)?.let { k to it } }.toMap()
