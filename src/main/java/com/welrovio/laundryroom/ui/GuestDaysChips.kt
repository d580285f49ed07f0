/*
 * Offers fixed day-count chips that write their value string into the caller's state, where an
 * empty value means no end.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember

internal class GuestDaysChips(
    private val selectedDays: MutableState<String>
) {
    @Composable fun FlowRowScope.invoke() {
        // The values stay strings so that No end can be empty. GuestDialogContent then omits
        // until, or converts the value, so "120" becomes 120.
        for ((v, l) in listOf("7" to "A week", "30" to "A month", "120" to "4 months", "" to "No end")) {
            key(v) {
                val onSelect = remember(v) { { selectedDays.value = v } }
                SmallChip(l, selectedDays.value == v, onSelect)
            }
        }
    }
}
