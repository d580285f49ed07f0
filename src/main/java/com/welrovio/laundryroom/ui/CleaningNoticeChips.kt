/*
 * Renders chips that choose who receives a cleaning notice and keeps the choice in a shared target
 * string and group id. Group chips set both values, while the floor chip sets only the target.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrovio.laundryroom.data.CleaningNotify

internal class CleaningNoticeChips(
    private val notify: CleaningNotify,
    private val to: MutableState<String>,
    private val group: MutableState<Int?>,
) {
    @Composable
    fun FlowRowScope.Chips() {
        for ((id, name) in notify.groups) {
            // Matching the id alone is not enough, because choosing the whole floor leaves the old
            // group id in place.
            val selected = to.value == "group" && group.value == id
            SafetyChip(
                name,
                selected,
                {
                    to.value = "group"
                    group.value = id
                },
            )
        }
        val floorSelected = to.value == "floor"
        SafetyChip(
            "Whole floor",
            floorSelected,
            { to.value = "floor" },
        )
    }
}
