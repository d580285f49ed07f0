package com.welrovio.laundryroom.data

/** The first letters of the first two whitespace-separated words, uppercased. */
val String.initials: String
    get() = trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.substring(0, it.offsetByCodePoints(0, 1)) }.uppercase()
