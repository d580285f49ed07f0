/*
 * Parses the client config map into timer and place options, clamping bad numbers and dropping
 * places with blank text.
 */
package com.welrovio.laundryroom.data

// The client config: just the lists the client renders.

data class ClientSettings(
    val timerChoices: List<Int>,
    val timerDefault: Int,
    val timerMax: Int,
    val places: List<Place>,
    val contestMinutes: Int,
) {
    data class Place(val text: String, val label: String?)

    companion object {
        fun from(j: Map<String, Any?>): ClientSettings {
            // Missing timerMax means 60; zero or below becomes 1.
            val timerMax = (int(j, "timerMax") ?: 60).coerceAtLeast(1)
            val choices = j.ints("timerChoices").filter { it > 0 }
            // Without timerDefault, the first positive choice is used, else timerMax: choices [0,
            // 15] give 15; missing contestMinutes means 2.
            return ClientSettings(
                timerChoices = choices,
                timerDefault = int(j, "timerDefault") ?: choices.firstOrNull() ?: timerMax,
                timerMax = timerMax,
                places = objects(j, "places").mapNotNull { p ->
                    val text = str(p, "text")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    Place(text, str(p, "label"))
                },
                contestMinutes = int(j, "contestMinutes") ?: 2,
            )
        }
    }
}
