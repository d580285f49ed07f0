/*
 * Renders one chip per update kind, marked selected when its key equals the shared selectedKind
 * state. Tapping a chip writes that key into the state, and the chips redraw with the new
 * selection.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrovio.laundryroom.data.UpdatesList

internal class UpdatesKindChips(
    private val list: UpdatesList,
    private val selectedKind: MutableState<String>,
) {
    @Composable
    fun FlowRowScope.Chips() {
        for ((key, label) in list.kinds) {
            val selected = selectedKind.value == key
            SafetyChip(
                label,
                selected,
                { selectedKind.value = key },
            )
        }
    }
}
