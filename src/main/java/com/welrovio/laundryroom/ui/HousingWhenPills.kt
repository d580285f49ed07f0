package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Pick when it is due: the date you choose, or in the same, the previous or the next month. */
@Composable
internal fun FlowRowScope.HousingWhenPills(
    whenChoice: MutableState<String>,
    month: MutableState<String>,
    due: MutableState<String>,
) {
    // "" keeps the picked date; the others are month offsets from the chosen month.
    val options = listOf("" to "The date I pick", "0" to "In the same month", "-1" to "The month before", "1" to "The month after")
    for ((value, label) in options) {
        Pill(
            label,
            whenChoice.value == value,
            remember(value) { { whenChoice.value = value; applyDue(month, whenChoice, due) } },
        )
    }
}
