package com.welrovio.laundryroom.data

import kotlin.ranges.coerceAtLeast

/**
 * Usage heat map over the hour window [from, to): one [Row] per day, the busiest days, and an
 * optional forecast for tomorrow.
 */
data class Heat(
    val from: Int,
    val to: Int,
    val days: List<Row>,
    val busiest: List<String>,
    val tomorrow: Tomorrow?,
) {
    /** Number of hour cells per row (to - from). */
    val hourCount: Int get() = (to - from).coerceAtLeast(0)

    /** True when any day carries an hours curve. */
    val hasData: Boolean get() = days.any { it.hours != null }

    /**
     * Rows built by from carry either null or a curve of exactly hourCount values.
     */
    data class Row(val day: String, val samples: Int, val hours: List<Int>?)

    /** `name` falls back to `day` when the forecast has no name. */
    data class Tomorrow(val day: String, val name: String, val peak: String?, val quiet: String?, val samples: Int)

    companion object {
        fun from(j: Map<String, Any?>): Heat {
            val from = j.int("from") ?: 7
            val to = j.int("to") ?: 22
            // This is computed the same way as hourCount. With the default window of 7 to 22, a
            // curve needs 15 values, and a to below from leaves zero.
            val hourCount = (to - from).coerceAtLeast(0)
            val days = j.objects("days").map { m ->
                // A curve whose length doesn't match the shown hour window shows as uncomputed.
                val hours = numbers(m["hours"])?.takeIf { it.size == hourCount }
                Row(m.str("day") ?: "", m.int("samples") ?: 0, hours)
            }
            // Non-string entries are skipped, and a missing or non-list value gives an empty list.
            val busiest = (j["busiest"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
            val tm = j.obj("tomorrow")
            val tomorrow = tm?.let {
                Tomorrow(it.str("day") ?: "", it.str("name") ?: it.str("day") ?: "",
                    it.str("peak"), it.str("quiet"), it.int("samples") ?: 0)
            }
            return Heat(from, to, days, busiest, tomorrow)
        }
    }
}
