package com.welrovio.laundryroom.data

/**
 * The plain wording for the Events screens, kept in one place so the app
 * says the same thing everywhere.
 */
object EventTexts {

    /** The emojis the picker offers. */
    val EMOJIS = listOf(
        "📅", "🍕", "🎉", "🎬", "🎲", "☕",
        "🎂", "🏃", "🧹", "🍻", "🎵", "📚",
    )

    /** The floor row's one line, e.g. "Next: Pizza night". */
    fun floorSubtitle(p: EventsPeek, observer: Boolean): String {
        val next = p.next
        if (next != null) {
            // The prefix shows only for two or more, e.g. count 3 gives "3 coming up. Next: Pizza
            // night"; with count 1 it is just "Next: Pizza night".
            val more = if (p.count > 1) "${p.count} coming up. " else ""
            return more + "Next: " + next.title
        }
        // Observers never get the "Add one!" prompt, even when adding is allowed.
        return if (p.canAdd && !observer) "Nothing planned yet. Add one!"
        else "Nothing planned yet"
    }

    /** What the tab says under its heading, depends on who is looking. */
    fun intro(l: EventsList): String = when {
        // Checked first, so a muted user sees the pause even when canAdd is true.
        l.muted ->
            "An admin paused your posting, so you can't add events for now. " +
                "Signing up still works."
        // Admins skip the approval note and fall through to the plain line below.
        l.canAdd && l.who == "approve" && !l.isAdmin ->
            "Plan something for the floor. An admin approves new events before " +
                "everyone sees them."
        l.canAdd ->
            "Plan something for the floor: dinners, movie nights, games."
        // Reached only when adding is not allowed, so an off board wins over the admins-only line.
        !l.on ->
            "The event board is turned off. An admin can turn it on in " +
                "Settings → Events."
        else ->
            "What's happening on the floor. On this floor only admins add events."
    }

    /**
     * Explains why you cannot add an event, with the way forward, as a
     * title and a body. Someone who may claim the admin code is pointed to
     * You → Admin access; everyone else is told who can act.
     */
    fun blocked(on: Boolean, admin: Boolean, canClaim: Boolean): Pair<String, String> = when {
        // Board-off cases come before the admin case, so an admin with the board off gets the
        // settings steps instead of a server refusal.
        !on && admin -> "The event board is off" to
            "Turn on “Show the event board” in Settings → Events on the web " +
                "page, then pull down here to refresh."
        !on -> "The event board is off" to
            "An admin turned the event board off. They can turn it on in " +
                "Settings → Events."
        // The board is on and the user is an admin, yet adding was still refused, so the refusal
        // is put on the server.
        admin -> "Can't add an event right now" to
            "The server didn't let this account add events. Pull down to " +
                "refresh and try again."
        canClaim -> "Only admins add events" to
            "On this floor only admins can add events. If you look after the " +
                "floor, enter the admin code under You → Admin access. " +
                "Otherwise ask an admin, or an admin can let everyone add " +
                "events in Settings → Events."
        else -> "Only admins add events" to
            "On this floor only admins can add events. Ask an admin, or an " +
                "admin can let everyone add events in Settings → Events."
    }

    /** Where an event can be seen: one short line on its card. */
    fun visibilityBadge(v: String): String? = when (v) {
        "building" -> "Visible to the whole building"
        "housing" -> "Visible to Housing"
        else -> null // other tiers get no badge
    }

    /** The tier's name, for listing each choice in the Edit dialog. */
    fun tierName(v: String): String = when (v) {
        "housing" -> "Including Housing"
        "building" -> "The whole building"
        else -> "Only this floor"
    }

    /** One visibility change as a line: the new tier, who changed it and when, if known. */
    fun changeLine(c: VisibilityChange): String =
        "Changed to ${tierName(c.to).lowercase()}${c.by?.let { " by $it" }.orEmpty()}${c.at?.let { ", $it" }.orEmpty()}"
}
