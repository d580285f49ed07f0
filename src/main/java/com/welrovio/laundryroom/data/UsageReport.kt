package com.welrovio.laundryroom.data

/**
 * The usage report as parsed from its JSON map: per-day and per-machine
 * figures, the busyness heat map and notes, each already counted by the
 * backend. Missing fields fall back to empty or zero values.
 */
data class UsageReport(
    val days: Int,
    val since: String?,
    val totals: Totals,
    val list: List<UsageDay>,
    val machines: List<UsageMachine>,
    val heat: Heat,
    val notes: List<Note>,
) {
    /** The headline figures of the report. */
    data class Totals(
        val loads: Int,
        val hoursInUse: Double,
        val bookings: Int,
        val used: Int,
        val noShow: Int,
        val outOfOrderHours: Double,
    )

    /** Booking counts for one day. */
    data class Bookings(
        val made: Int,
        val used: Int,
        val noShow: Int,
        val cancelled: Int,
        val ahead: Int,
    )

    companion object {
        /**
         * Each section is read on its own. A missing "totals" object zeroes every figure, a
         * missing "days" reads as 7, and list, machine or note entries that parse to null are
         * dropped without failing the report.
         */
        fun from(j: Map<String, Any?>): UsageReport = UsageReport(
            days = int(j, "days") ?: 7,
            since = str(j, "since"),
            totals = Totals(
                loads = obj(j, "totals")?.let { int(it, "loads") } ?: 0,
                hoursInUse = obj(j, "totals")?.let { double(it, "hoursInUse") } ?: 0.0,
                bookings = obj(j, "totals")?.let { int(it, "bookings") } ?: 0,
                used = obj(j, "totals")?.let { int(it, "used") } ?: 0,
                noShow = obj(j, "totals")?.let { int(it, "noShow") } ?: 0,
                outOfOrderHours = obj(j, "totals")?.let { double(it, "outOfOrderHours") } ?: 0.0,
            ),
            list = objects(j, "list").mapNotNull { UsageDay.from(it) },
            machines = objects(j, "machines").mapNotNull { UsageMachine.from(it) },
            heat = Heat.from(obj(j, "heat") ?: emptyMap()),
            notes = objects(j, "notes").mapNotNull { m ->
                val text = str(m, "text") ?: return@mapNotNull null
                // A note without text is skipped. Any tone other than exactly "warn", including
                // none, gives a plain note.
                Note(str(m, "tone") == "warn", text)
            },
        )
    }

    /** A note shown with the report; [warn] is set when its tone is "warn". */
    data class Note(val warn: Boolean, val text: String)
}
