package com.welrovio.laundryroom.data

// What the Life hacks filter is showing: everything, one category or one facility.
sealed interface HackFilter {
    object All : HackFilter              // Life hacks: every category
    data class Category(val key: String) : HackFilter
    data class Facility(val id: String) : HackFilter

    companion object {
        // What is saved: "", a category key, or a facility id (eight characters,
        // the first four of them digits).
        fun of(raw: String?): HackFilter = when {
            raw.isNullOrEmpty() -> All
            // Facility ids are uppercased and category keys lowercased, so "1234abcd" gives
            // Facility("1234ABCD"). A category key of that shape would be read as a facility.
            raw.length == 8 && raw.take(4).all { it.isDigit() } -> Facility(raw.uppercase())
            else -> Category(raw.lowercase())
        }
    }
}
