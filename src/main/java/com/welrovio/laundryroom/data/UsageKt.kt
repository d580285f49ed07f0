package com.welrovio.laundryroom.data

/** Reads a JSON array of numbers as ints (non-numbers become 0); null when the value isn't a list. */
internal fun numbers(v: Any?): List<Int>? =
    (v as? List<*>)?.map { (it as? Double)?.toInt() ?: 0 }
