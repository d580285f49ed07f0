package com.welrovio.laundryroom.data

/**
 * Copy and kinds for the feedback page.
 */
object FeedbackTexts {
    const val TITLE = "Feedback"
    const val INTRO =
        "An idea, something that doesn't work, anything. It goes to the people who run the app."

    /** The three kinds, as key to label. */
    val KINDS = listOf(
        "idea" to "Idea",
        "bug" to "Something's wrong",
        "other" to "Something else",
    )

    /**
     * Any kind other than "idea" or "bug", including unknown ones, gets the speech bubble.
     */
    fun icon(kind: String): String = when (kind) { "idea" -> "💡"; "bug" -> "🐞"; else -> "💬" }

    /** The text field's placeholder for a kind; unknown kinds read as "other". */
    fun textLabel(kind: String): String = when (kind) { "idea" -> "What's your idea?"; "bug" -> "What went wrong?"; else -> "What's on your mind?" }

    /**
     * With feedback present, open 2 and total 5 give "2 open of 5. …".
     */
    fun adminHint(open: Int, total: Int): String = when {
        total == 0 -> "Nothing yet. People send feedback from the bottom of the You page."
        else -> "$open open of $total. Replying tells the person and marks it done."
    }
}
