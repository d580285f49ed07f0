/*
 * Draws the two per-item admin buttons inside a flow row: "Give access" and "Rename". Neither
 * button acts directly. Each click writes the row's item into a shared state holder, granting or
 * renaming, and whatever reads that state reacts to it.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.welrovio.laundryroom.data.AdminFacilities

private class AdminFacilitiesActionRow(
    private val item: AdminFacilities.Item,
    private val granting: MutableState<AdminFacilities.Item?>,
    private val renaming: MutableState<AdminFacilities.Item?>,
) {
    @Composable
    private fun FlowRowScope.ActionRow() {
        // remember keyed on item keeps the same click lambda across recompositions and builds a
        // new one only when the row's item changes.
        val give = remember(item) { { granting.value = item } }
        OutlinePillButton("Give access", give)
        val rename = remember(item) { { renaming.value = item } }
        TextButton(rename) {
            Text(
                text = "Rename",
                color = Laundry.colors.teal,
                fontWeight = FontWeight(800),
            )
        }
    }
}
