package com.welrovio.laundryroom.data

/**
 * Shared profile copy. The visibility labels keep both emoji and word (🔒 Nobody)
 * so the choice never rests on colour alone.
 */
object ProfileTexts {

    const val TITLE = "Your profile"

    const val VIS_INTRO = "Everything here is optional. Tap the label next to each one to choose who sees it."

    const val AWAY_NOTE = "If you're away on your cleaning day, you'll be asked to find someone to cover."

    const val HOUSING = "Housing staff never see your profile. Admins can see anything you show to the floor."

    const val CONTACTS_INTRO = "Hidden from everyone unless you open them up, one by one."

    const val MEMBERS = "Members"

    const val TIGHTEN_TITLE = "Only admins for everything?"

    const val TIGHTEN_BODY = "Your neighbours then see just your name. Contact details you've hidden stay hidden."

    /**
     * Any value other than "floor" or "admins", including unknown ones, reads as Nobody.
     */
    fun visShort(v: String): String = when (v) {
        "floor" -> "\uD83D\uDC65 Floor"
        "admins" -> "\uD83D\uDEE1\uFE0F Admins"
        else -> "\uD83D\uDD12 Nobody"
    }

    fun visLong(v: String): String = when (v) {
        "floor" -> "People on this floor"
        "admins" -> "Only admins"
        else -> "Nobody"
    }

    /** "1 person on the floor" / "2 people on the floor". */
    fun count(n: Int): String = "$n ${if (n == 1) "person" else "people"} on the floor"

    /**
     * The birthday line; addresses you directly when "you" is in the list.
     * null for none.
     */
    fun birthdays(list: List<String>): String? {
        // Example: ["you","Sam","Ana"] gives "🎂 Happy birthday to you, and to Sam and Ana!", and
        // ["Sam"] gives "🎂 Today is Sam's birthday!". Every name is joined with "and", not commas.
        if (list.isEmpty()) return null
        val others = list.filter { it != "you" }
        return if ("you" in list) {
            "\uD83C\uDF82 Happy birthday to you" + (if (others.isNotEmpty()) ", and to " + others.joinToString(" and ") else "") + "!"
        } else "\uD83C\uDF82 Today is ${others.joinToString(" and ")}'s birthday!"
    }

    /** Prompt naming the cleaning-duty days you're away on. */
    fun coverPrompt(days: List<String>): String = "You're away on ${days.joinToString(", ")}, when you're on cleaning duty."
}
