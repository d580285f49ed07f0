package com.welrovio.laundryroom.data

// Anything other than "good" or "bad" reads as Warn ("Careful").
enum class Verdict(val word: String) {
    Good("Yes"), Warn("Careful"), Bad("No");

    companion object {
        /**
         * Exact, case-sensitive match: "Good", "BAD" and null all give Warn.
         */
        fun from(raw: String?): Verdict = when (raw) {
            "good" -> Good
            "bad" -> Bad
            else -> Warn
        }
    }
}
