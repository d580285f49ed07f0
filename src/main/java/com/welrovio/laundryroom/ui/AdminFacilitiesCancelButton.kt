/*
 * Gives the rename form a Cancel button that ends renaming without saving anything.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrovio.laundryroom.data.AdminFacilities

private class AdminFacilitiesCancelButton(
    private val renaming: MutableState<AdminFacilities.Item?>
) {
    @Composable
    operator fun invoke() {
        // Clearing the shared item to null is the only effect; no store call is made.
        TextButton(onClick = { renaming.value = null }) { Text("Cancel") }

    }
}
