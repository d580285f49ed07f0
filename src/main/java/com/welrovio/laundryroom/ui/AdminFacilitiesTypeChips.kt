/*
 * Shows one selectable chip for each key-label pair in facilities.types and writes the tapped key
 * into typeState.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.welrovio.laundryroom.data.AdminFacilities

@Composable
private fun FlowRowScope.AdminFacilitiesTypeChips(
    facilities: AdminFacilities,
    typeState: MutableState<String?>,
) {
    for ((key, label) in facilities.types) {
        val selected = typeState.value == key
        // Keyed on key, so each chip keeps its lambda until its own key changes.
        val onSelect: () -> Unit = remember(key) { { typeState.value = key } }
        SafetyChip(label, selected, onSelect)
    }
}
