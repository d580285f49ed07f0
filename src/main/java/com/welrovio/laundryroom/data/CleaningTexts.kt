package com.welrovio.laundryroom.data

// The plain words for the cleaning chores.

object CleaningTexts {

    // The name of each request kind.
    val KIND_TITLE = mapOf(
        "cover" to "Cover",
        "exchange" to "Day swap",
        "aswap" to "Area swap",
        "gswap" to "Group swap",
        "transfer" to "Pass on a favour",
    )

    // What one request actually asks for, written out for whoever reads it.
    fun describe(r: CleaningState.Request): String {
        // A missing day label becomes an empty string, so the sentence still builds: a cover with
        // no label reads "Clean  for them."
        val day1 = r.dayLabel ?: ""
        val day2 = r.day2Label ?: ""
        return when (r.kind) {
            "cover" -> "Clean $day1 for them. They'd owe you one."
            "exchange" -> "You clean $day1, they clean $day2."
            "aswap" -> "Swap areas on $day1."
            "gswap" -> if (r.day2 != null) "Your group takes $day1, theirs $day2." else "Swap group areas on $day1."
            else -> day1
        }
    }

    // Who is involved on one day.
    fun who(c: CleaningState, d: CleaningState.Day): String =
        when {
            // Together mode is a head count, not a list of names.
            c.mode == "together" && d.coming != null -> "${d.coming} of ${d.total ?: 0} coming"
            // Rotate mode names only the first group for the day; an empty group list shows "No
            // group".
            c.mode == "rotate" -> d.groups.firstOrNull()?.name ?: "No group"
            else -> d.groups.joinToString(" · ") { "${it.name}: ${it.area ?: "—"}" }
        }

    // The one line about this person on one day.
    fun meLine(d: CleaningState.Day): String = when {
        // Order sets priority: saying you can't come outranks being covered, covering someone, or
        // your own turn, so only the first true case is shown.
        d.excused -> "You said you can't come."
        d.coveredBy != null -> "${d.coveredBy} covers for you."
        d.coveringFor != null -> "You cover for ${d.coveringFor}."
        d.mine -> {
            // The area is added only when known, giving "You clean: <area>." or just "You clean."
            val area = d.myArea?.let { ": $it" } ?: ""
            "You clean$area." +
                if (d.alsoFor.isNotEmpty()) " Also for ${d.alsoFor.joinToString(", ")}." else ""
        }
        else -> ""
    }

    // The line telling this person which group they are in.
    fun groupLine(c: CleaningState): String {
        val mine = c.myGroup
        return when {
            // With no group, together mode needs none, while other modes tell the person to ask an
            // admin.
            mine == null ->
                if (c.mode == "together") "Everyone cleans together." else "You're not in a group yet. Ask an admin."
            else -> "You're in ${mine.name}" +
                (mine.lead?.let { " (lead: ${if (mine.leadMe) "you" else it})" } ?: "") + "."
        }
    }
}
