/*
 * Shows the admin's safety contacts under a fixed emergency-number heading, one row per contact
 * with an icon, its label and a summary line. Edit and Remove change no data here: they only put
 * the chosen contact into the two MutableState holders passed in. The up arrow sends a reorder
 * action through the store in a launched coroutine.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.AdminSafety
import com.welrovio.laundryroom.data.SafetyNumber
import com.welrovio.laundryroom.store.AppStore

import java.util.Collections

internal class AdminSafetyContacts(
    val colors: LaundryColors,
    val safety: AdminSafety,
    val store: AppStore,
    val draftState: MutableState<NumberDraft?>,
    val removingState: MutableState<SafetyNumber?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            "🚨 Emergency: 112",
            color = colors.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        val contacts = safety.contacts
        // An indexed loop, because i decides whether the up arrow shows and which two ids it
        // swaps.
        for (i in contacts.indices) {
            val n = contacts[i]
            Rule()
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                ArtIcon(n.icon, 28.dp) { Text(n.label.take(1)) }
                // Weight 1 gives the text the spare width, so the buttons sit at the end. The
                // summary joins whichever parts are set with " · ", for example "555 · Web: u ·
                // 9-17 weekdays".
                Column(Modifier.weight(1f)) {
                    Text(n.label, color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // Phone, link and opening hours, whichever are set
                    Text(
                        listOfNotNull(
                            n.phone,
                            n.url?.let { u -> n.urlLabel?.let { "$it: $u" } ?: u },
                            n.hours?.let { it + if (n.weekdays) " weekdays" else "" },
                        ).joinToString(" · "),
                        color = colors.secondary,
                        fontSize = 13.sp,
                    )
                }
                // The first row has nothing above it. For i = 2, the swap exchanges the ids at 1
                // and 2.
                if (i > 0) {
                    TextButton(onClick = {
                        // Move this contact one place up and save the new order
                        val ids = safety.contacts.mapNotNull { it.id }.toMutableList()
                        Collections.swap(ids, i - 1, i)
                        store.launch { store.adminSafetyAct(mapOf("action" to "reorder", "ids" to ids)) }
                    }) { Text("↑", color = colors.secondary) }
                }
                TextButton(onClick = { draftState.value = n.toNumberDraft() }) { Text("Edit", color = colors.blue) }
                TextButton(onClick = { removingState.value = n }) { Text("Remove", color = colors.red) }
            }
        }
    }
}

/**
 * Missing text fields become empty strings, and a missing preset becomes "custom". The id and
 * weekdays carry over unchanged.
 */
private fun SafetyNumber.toNumberDraft(): NumberDraft =
    NumberDraft(id, preset ?: "custom", label, phone ?: "", note ?: "", url ?: "", urlLabel ?: "", hours ?: "", weekdays)
