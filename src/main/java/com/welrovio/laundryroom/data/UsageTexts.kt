/*
 * Turns a parsed UsageReport and its parts into display text: headline value-caption pairs,
 * per-day and per-machine sentences, the heat-map reading and screen-reader labels. The shared
 * formatters hrs, plural and hour feed every line builder. The day, machine and heat builders each
 * gather optional sentences and join what remains with spaces. No function keeps state, so they
 * can be called in any order.
 */
package com.welrovio.laundryroom.data

import java.util.Locale

/**
 * Names, captions and plain-language readings for the usage report. Every
 * number here comes from the report itself; nothing in this file computes
 * an outcome.
 */
object UsageTexts {
    val RANGES = listOf(7, 14, 30)

    // --- formatting --------------------------------------------------------------

    /** English plurals. */
    fun plural(n: Int, one: String, many: String = one + "s"): String = "$n " + if (n == 1) one else many

    /**
     * Hours with the one-decimal rule (5.666 -> "5.7 h", 12.4 -> "12 h").
     * Period as the decimal separator, always.
     */
    fun hrs(h: Double): String {
        // From 10 hours up the value is rounded to a whole number, so 10.5 gives "11 h". Below
        // that, trim is used, so 3.0 gives "3 h".
        val n = if (h >= 10.0) Math.round(h).toString() else trim(h)
        return "$n h"
    }

    /**
     * Whole values print without a decimal, so 4.0 gives "4". Locale.ROOT keeps the period even
     * when the device locale uses a comma.
     */
    private fun trim(d: Double): String =
        if (d == kotlin.math.floor(d)) d.toLong().toString() else String.format(Locale.ROOT, "%.1f", d)

    /**
     * The hour is padded to two digits, so 7 gives "07:00" and 13 gives "13:00".
     */
    fun hour(h: Int): String = "${h.toString().padStart(2, '0')}:00"

    /**
     * Only an exact "Today" or "Tomorrow" is lowercased so it reads mid-sentence; any other since
     * value is inserted as given, and a null since picks the "from now on" wording.
     */
    fun sinceLine(r: UsageReport): String =
        r.since?.let { "Machine use is recorded since ${if (it == "Today" || it == "Tomorrow") it.lowercase() else it}. Bookings go back 30 days."}
            ?: "Machine use is recorded from now on. Bookings go back 30 days."

    /**
     * Returns four pairs in a fixed order. For example, used 5, bookings 7 and noShow 2 give "5 /
     * 7" with the caption "bookings used, 2 no-show". A zero out-of-order figure shows as "0 h".
     */
    fun totals(r: UsageReport): List<Pair<String, String>> {
        val t = r.totals
        return listOf(
            t.loads.toString() to "loads in ${r.days} days",
            hrs(t.hoursInUse) to "machine time in use",
            "${t.used} / ${t.bookings}" to "bookings used" + if (t.noShow > 0) ", ${t.noShow} no-show" else "",
            (if (t.outOfOrderHours > 0) hrs(t.outOfOrderHours) else "0 h") to "out of order",
        )
    }

    // --- one calendar day --------------------------------------------------------

    /** The small caption on a day chip: the load count for a recorded day,
     *  otherwise "Not recorded". */
    fun dayTag(d: UsageDay): String = if (d.recorded) plural(d.total, "load") else "Not recorded"

    /**
     * A day that was not recorded drops the usage and walk-in sentences but still reports
     * bookings, tag marks and out-of-order time. With no bookings made but 2 cancelled, the
     * bookings sentence reads "2 bookings cancelled."
     */
    fun dayLine(d: UsageDay): String {
        val u = d.bookings
        val parts = listOf(
            if (!d.recorded) null else if (d.total > 0) {
                "${d.text}. In use ${hrs(d.hoursInUse)}" + (d.peak?.let { ", busiest at $it" } ?: "") + "."
            } else "No machine was used.",
            if (u.made > 0) {
                "Bookings: ${u.used} used" + (if (u.noShow > 0) ", ${u.noShow} no-show" else "") +
                    (if (u.ahead > 0) ", ${u.ahead} still ahead" else "") +
                    (if (u.cancelled > 0) ", ${u.cancelled} cancelled" else "") + "."
            } else if (u.cancelled > 0) "${plural(u.cancelled, "booking")} cancelled." else "No bookings.",
            if (d.recorded && d.walkIns > 0) "${plural(d.walkIns, "load")} without a booking." else null,
            if (d.other > 0)
                "Marked in use with a tag (like self-cleaning) ${if (d.other == 1) "once" else "${d.other} times"}."
            else null,
            if (d.outOfOrderHours > 0) "Out of order ${hrs(d.outOfOrderHours)}." else null,
        )
        // Null entries stand for sentences that do not apply and are dropped before joining.
        return parts.filterNotNull().joinToString(" ")
    }

    // --- one machine -------------------------------------------------------------

    fun machineLine(m: UsageMachine): String {
        // Because of the ^ anchor, "Today" or "Tomorrow" is lowercased only at the start of
        // lastUsed; the rest of the text is kept as is.
        val parts = listOf(
            "In use ${hrs(m.hoursInUse)}.",
            m.lastUsed?.let { "Last used ${it.replace("^Today".toRegex(), "today").replace("^Tomorrow".toRegex(), "tomorrow")}." }
                ?: "Not used yet since recording started.",
            if (m.outOfOrderHours > 0) "Out of order ${hrs(m.outOfOrderHours)}." else null,
        )
        return parts.filterNotNull().joinToString(" ")
    }

    // --- when it's busy ----------------------------------------------------------

    fun predictLine(h: Heat): String {
        // The busiest sentence is added only when the list is non-empty, and the tomorrow sentence
        // only when tomorrow is present. A sample count of 3 for Monday reads "From the last 3
        // Mondays."
        val parts = buildList {
            if (h.busiest.isNotEmpty()) add("Usually busiest: " + h.busiest.joinToString(", ") + ".")
            h.tomorrow?.let {
                add("Tomorrow (${it.day})${if (it.peak == null) " is usually quiet" else " usually peaks around ${it.peak}"}"
                        + (it.quiet?.let { q -> "; quietest around $q" } ?: "") + ". " +
                        "From the last ${if (it.samples == 1) "one" else "${it.samples}"} ${it.name}${if (it.samples == 1) "" else "s"}.")
            }
            // The legend is always appended, so the result is never empty.
            add("Darker is busier: the share of all machines in use in that hour, averaged over the last 4 weeks.")
        }
        return parts.joinToString(" ")
    }

    /** Screen-reader reading of one heat-map cell. */
    fun cellLabel(day: String, hour: Int, value: Int?, samples: Int): String =
        if (value == null) "$day ${hour(hour)}: no $day recorded yet"
        else "$day ${hour(hour)}: $value% in use on average (${plural(samples, "day")})"

    /** Axis label spacing: every third hour when more than 12 hours are
     *  shown, otherwise every second. */
    fun axisStep(hours: Int): Int = if (hours > 12) 3 else 2

}
