package com.welrovio.laundryroom.data

// Tolerant reader: the string elements of a list field, or an empty list
internal fun Map<String, Any?>.strs(key: String): List<String> =
    (this[key] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
