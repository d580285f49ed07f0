/*
 * Holds demo settings parsed from a map, with defaults for missing text.
 */
package com.welrovio.laundryroom.data

data class DemoInfo(val scenario: String, val title: String, val hint: String, val scenarios: List<Scenario>, val skip: List<Int>) {
    /**
     * The first positive skip value, or 10 when none remain.
     */
    val skipMinutes: Int get() = skip.firstOrNull() ?: 10

    data class Scenario(val key: String, val title: String)

    companion object {
        fun from(j: Map<String, Any?>): DemoInfo = DemoInfo(
            scenario = j.str("scenario") ?: "", title = j.str("title") ?: "Demo", hint = j.str("hint") ?: "",
            scenarios = j.objects("scenarios").mapNotNull { s ->
                s.str("key")?.let { k -> Scenario(k, s.str("title") ?: k) }
            },
            skip = j.ints("skip").filter { it > 0 },
        )
    }
}
