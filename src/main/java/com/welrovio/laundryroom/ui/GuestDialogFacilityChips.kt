/*
 * Lists a leading Nothing chip and one chip per facility, all writing one shared selection:
 * Nothing stores null and the others store the facility id.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import com.welrovio.laundryroom.data.Facility

@Composable
internal fun GuestDialogFacilityChips(
    facilities: List<Facility>,
    selectedFacility: MutableState<String?>,
) {
    // "Nothing" clears the facility choice.
    SmallChip(
        text = "Nothing",
        selected = selectedFacility.value == null,
        onClick = {
            selectedFacility.value = null
        },
    )
    // Keying by id keeps each chip's composition tied to its facility when the list changes.
    facilities.forEach { f ->
        key(f.id) {
            SmallChip(
                text = f.name,
                selected = selectedFacility.value == f.id,
                onClick = {
                    selectedFacility.value = f.id
                },
            )
        }
    }
}
