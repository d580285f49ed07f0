package com.welrovio.laundryroom.data

object FloorTexts {
    const val LAUNDRY = "Laundry room"
    const val COMING_SOON = "Coming soon"
    const val BACK_FLOOR = "Back"

    const val POSTS = "Posts"     // shared board

    const val FACILITIES = "Facilities"

    fun comingSoon(name: String): String =
        "Coming soon. You'll be able to see and use the ${name.lowercase()} here."

    const val POSTS_SUB = "Notes, questions and complaints for the floor"
    const val POSTS_LOG_IN = "Log in to read and write posts"

    // Life hacks: just an amount.
    fun hacks(n: Int): String = "$n life hack${if (n == 1) "" else "s"}"

    // The laundry home card's second line: your machine's countdown if running,
    // else "N of M free now". Returns the text and whether to highlight it.
    fun laundrySummary(machines: List<Machine>, nowMs: Long): Pair<String, Boolean> {
        // Only the first machine marked as mine is used. If it has no endMs, the line falls
        // through to the free count.
        val mine = machines.firstOrNull { it.isMine }
        // Rounds the time left up to whole minutes. For 61 s left, (61_000 + 59_999) / 60_000 = 2
        // min. Once endMs is reached, min is 0 or less and the pickup line is highlighted.
        mine?.endMs?.let { endMs ->
            val min = ((endMs - nowMs + 59_999) / 60_000).toInt()
            return if (min > 0) "Your ${mine.name.lowercase()}: done in $min min" to false
            else "Your ${mine.name.lowercase()} is done. Pick it up!" to true
        }
        // A machine marked out of order is never counted as free, even with status Free.
        val free = machines.count { it.status == MachineStatus.Free && it.outOfOrder == null }
        // With no machines the text is empty and not highlighted.
        return (if (machines.isEmpty()) "" else "$free of ${machines.size} free now") to (free > 0)
    }

    // The latest board post shown on the home card, as a plain line.
    fun latestPost(p: BoardPost): String = "${tr(p.who)} · ${tr(p.at)}: ${p.text}"
}
