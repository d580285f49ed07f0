/*
 * Offers four fixed until choices as chips; tapping one stores its code in until, which SaveButton
 * converts for the timed choices.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.StatusUntilChips(
    until: MutableState<String>,
) {
    // The empty code matches no case in SaveButton, so choosing it saves without an until value.
    listOf(
        "today" to "End of today",
        "1h" to "An hour",
        "3h" to "3 hours",
        "" to "I change it",
    ).forEach { pair ->
        key(pair.first) {
            SmallChip(
                text = pair.second,
                selected = until.value == pair.first,
                onClick = { until.value = pair.first },
            )
        }
    }
}
