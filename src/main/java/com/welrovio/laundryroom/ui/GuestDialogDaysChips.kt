/*
 * Shows preset access lengths as chips sharing one day-count state; a tap stores that chip's
 * value, which then marks the chip selected.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key

@Composable
internal fun GuestDialogDaysChips(daysState: MutableState<String>) {
    // The empty value means no end, so the confirm button then sends no until field.
    listOf("7" to "A week", "30" to "A month", "120" to "4 months", "" to "No end")
        .forEach { (days, label) ->
            key(days) {
                SmallChip(
                    text = label,
                    selected = daysState.value == days,
                    onClick = {
                        daysState.value = days
                    },
                )
            }
        }
}
