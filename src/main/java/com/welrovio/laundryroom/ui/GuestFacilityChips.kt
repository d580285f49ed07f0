/*
 * Draws chips for picking at most one facility, writing the chosen id into the caller's state, or
 * null for the Nothing chip.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember

import com.welrovio.laundryroom.data.Facility

internal class GuestFacilityChips(
    private val facilities: List<Facility>,
    private val selectedFacility: MutableState<String?>
) {
    @Composable fun FlowRowScope.invoke() {
        val onNothing = remember { { selectedFacility.value = null } }
        SmallChip("Nothing", selectedFacility.value == null, onNothing)
        facilities.forEach { f ->
            key(f.id) {
                val onSelect = remember(f) { { selectedFacility.value = f.id } }
                SmallChip(f.name, selectedFacility.value == f.id, onSelect)
            }
        }
    }
}
