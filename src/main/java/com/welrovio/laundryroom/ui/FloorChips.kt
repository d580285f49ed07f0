/*
 * Draws one SafetyChip per floor of the scope in a flow row and keeps the chosen floors in shared
 * state, where null means every floor. A tap writes an explicit set: with floors A, B, C and a
 * null state, tapping B stores {A, C}.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.welrovio.laundryroom.data.BroadcastScope

internal class FloorChips(
    private val scope: BroadcastScope,
    private val floors: MutableState<Set<String>?>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        for (floor in scope.floors) {
            val key = floor.first
            // Without an explicit selection every floor counts as selected.
            val selected = floors.value ?: scope.floors.map { it.first }.toSet()
            val isSelected = key in selected
            // Keyed on the current selection, so the lambda is rebuilt when the selection changes
            // and does not toggle against an old set.
            val toggle = remember(selected, key) {
                {
                    floors.value = if (isSelected) selected - key else selected + key
                }
            }
            SafetyChip(floor.second, isSelected, toggle)
        }
    }
}
