/*
 * Renders the confirm button of the add-facility form. It is enabled only once a type is picked,
 * and a click closes the form and asks the store to add the facility.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.welrovio.laundryroom.store.AppStore

@Composable
private fun AdminFacilitiesAddButton(
    store: AppStore,
    typeState: MutableState<String?>,
    addingState: MutableState<Boolean>,
    nameState: MutableState<String>,
    buildingState: MutableState<Boolean>,
) {
    val canAdd = typeState.value != null
    // The lambda reads each state's value when clicked rather than when composed, so remembering
    // it per store still sends the latest input.
    val confirmAdd: () -> Unit = remember(store) {
        {
            addingState.value = false
            store.launch {
                store.facilityAdmin(
                    mapOf(
                        "action" to "add",
                        "type" to typeState.value,
                        "name" to nameState.value.trim(),
                        "building" to buildingState.value,
                    )
                )
            }
        }
    }
    TextButton(onClick = confirmAdd, enabled = canAdd) { AddLabel() }
}
