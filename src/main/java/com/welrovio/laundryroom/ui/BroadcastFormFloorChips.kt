package com.welrovio.laundryroom.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.welrovio.laundryroom.data.BroadcastScope

// A null floor set means the whole building; "Some floors" starts out with every floor selected.
@Composable
fun androidx.compose.foundation.layout.FlowRowScope.BroadcastFormFloorChips(
    all: Boolean,
    scope: BroadcastScope,
    floorsState: MutableState<Set<String>?>,
) {
    // Null clears any floor choice already made.
    SafetyChip("The whole building", selected = all, onClick = remember { { floorsState.value = null } })
    // Keyed on all and scope; tapping while already on "Some floors" keeps the current selection
    // instead of resetting it.
    SafetyChip("Some floors", selected = !all, onClick = remember(all, scope) {
        { if (all) floorsState.value = scope.floors.map { it.first }.toSet() }
    })
}
