package com.welrovio.laundryroom.data

/** Your next cleaning duty and pending swap counts. */
data class CleaningPeek(
    val mode: String,   // defaults to "rotate"
    val group: String?,
    val next: Next?,
    val owe: Int,
    val owed: Int,
    val waiting: Int,
) {
    data class Next(val day: String, val label: String, val thisWeek: Boolean, val area: String?)

    /** The next duty with its group, or a fallback when there is none. */
    val subtitle: String get() {
        val n = next
        if (n != null) {
            val prefix = group?.let { "$it · " } ?: ""
            val timing = if (n.thisWeek) "This week: " else "Next: "
            // For example, group "A", thisWeek, label "Mon" and area "Kitchen" give "A · This
            // week: Mon, Kitchen".
            return prefix + timing + n.label + (n.area?.let { ", $it" } ?: "")
        }
        val g = group
        return if (g != null) "$g · nothing coming up" else "You're not in a group yet"
    }

    companion object {
        fun from(j: JsonMap): CleaningPeek {
            // A next entry with no day counts as no upcoming duty, and a missing label falls back
            // to the day.
            val next = obj(j, "next")?.let { n ->
                val day = str(n, "day") ?: return@let null
                Next(day, str(n, "label") ?: day, bool(n, "thisWeek") ?: false, str(n, "area"))
            }
            // Missing counts become 0, so peek leaves them out.
            return CleaningPeek(
                mode = str(j, "mode") ?: "rotate",
                group = str(j, "group"),
                next = next,
                owe = int(j, "owe") ?: 0,
                owed = int(j, "owed") ?: 0,
                waiting = int(j, "waiting") ?: 0,
            )
        }
    }

    /**
     * The owe / owed / waiting counts in a few words. Null when all are zero, so that line can
     * be omitted rather than show a sentence of zeros.
     */
    val peek: String? get() = listOfNotNull(
        if (owe > 0) "You owe $owe" else null,
        if (owed > 0) "Owed to you $owed" else null,
        if (waiting > 0) "$waiting waiting for you" else null,
    ).takeIf { it.isNotEmpty() }?.joinToString(" · ")
}
