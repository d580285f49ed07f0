/*
 * Save button of the rename form: it clears the renaming state, then launches renameFacility
 * through the store.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.welrovio.laundryroom.data.AdminFacilities
import com.welrovio.laundryroom.store.AppStore

private class AdminFacilitiesRenameButton(
    private val store: AppStore, private val item: AdminFacilities.Item,
    private val name: MutableState<String>, private val renaming: MutableState<AdminFacilities.Item?>
) {
    @Composable
    operator fun invoke() {
        // Enabled only if the name has a non-blank character; the launched call reads name.value
        // when it runs, not at the press.
        TextButton(onClick = {
            renaming.value = null
            store.launch { renameFacility(store, item, name) }
        }, enabled = name.value.isNotBlank()) { Text("Save", fontWeight = FontWeight.SemiBold) }

    }
}
