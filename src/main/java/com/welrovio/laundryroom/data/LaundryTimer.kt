/*
 * Holds one machine's timer and turns it to and from a string-keyed map, so the output of toJson
 * can be read back by from.
 */
package com.welrovio.laundryroom.data

/** One laundry timer for a machine. */
data class LaundryTimer(
    val machine: Int,
    val name: String,
    val kind: String,
    val start: Long,
    val end: Long,
    val alarm: Boolean = false,
    val liveShown: Boolean = false,
) {
    fun toJson(): Map<String, Any?> = mapOf(
        "machine" to machine, "name" to name, "kind" to kind,
        "start" to start, "end" to end, "alarm" to alarm, "liveShown" to liveShown,
    )

    companion object {
        fun from(j: Map<String, Any?>): LaundryTimer? {
            val machine = int(j, "machine") ?: return null
            // The end time is read as a double and truncated, so 1700.9 becomes 1700; without a
            // readable machine or end, no timer is built.
            val end = double(j, "end")?.toLong() ?: return null
            // A missing start falls back to end, which gives a zero-length timer.
            return LaundryTimer(
                machine = machine,
                name = str(j, "name") ?: "Machine $machine",
                kind = str(j, "kind") ?: "washer",
                start = double(j, "start")?.toLong() ?: end,
                end = end,
                alarm = bool(j, "alarm") ?: false,
                liveShown = bool(j, "liveShown") ?: false,
            )
        }
    }
}
