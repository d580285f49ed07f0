/*
 * Shows a card where the user picks, adds or resets the RAs whose numbers appear on their
 * SafetyCard, with four pieces of local state: whether the picker is open, the name being typed,
 * the last saved set reported back, and whether the reset dialog is up. Chip taps go to pickRa,
 * and the name field goes through add to addRa, each launched on the store. Both hand the new
 * saved set back through a callback, and later duplicate checks use that set. The layout splits on
 * whether card.shownRas is empty. The reset dialog sits outside the card and, after resetRaPicks,
 * collapses the picker and forgets the saved set.
 */
package com.welrovio.laundryroom.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.welrovio.laundryroom.data.FaultReport
import com.welrovio.laundryroom.data.SafetyCard
import com.welrovio.laundryroom.store.AppStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.Locale
import kotlin.coroutines.resume

/** Where your RA is shown, before it is chosen, and when it is not known yet. */
@Composable
fun RaPickerCard(store: AppStore, card: SafetyCard) {
    val colors = Laundry.colors
    // Only read in the layout with a header. It stays true after an add, so when the first saved
    // RA moves the card into that layout, the picker is already expanded.
    var open by remember { mutableStateOf(false) }
    // Shared by both layouts' name fields. Each edit keeps at most 40 characters, so pasting a
    // 50-character name keeps only the first 40.
    var text by remember { mutableStateOf("") }
    // Stays null until an add or pick reports back the saved set. Until then, add performs no
    // duplicate check of its own.
    var saved by remember { mutableStateOf<Set<String>?>(null) }
    // Raised by the reset button inside the card and read by the dialog below it, so the dialog is
    // built outside GlassCard.
    var confirmReset by remember { mutableStateOf(false) }

    GlassCard(Modifier.fillMaxWidth(), radius = 20.dp, padding = 16.dp) {
        // Takes a snapshot of saved, so the duplicate check and addRa both see the same set even
        // if a pick updates it meanwhile.
        fun add(name: String) {
            val locked = saved
            if (locked != null && name in locked) {
                // The check compares the name exactly as typed, and the message shows it through
                // FaultReport.nameFor.
                store.show("${FaultReport.nameFor(name)} is already saved")
                return
            }
            // open is set to true so the picker stays expanded after adding, whichever branch the
            // button was in. The field is cleared for the next name.
            store.launch { addRa(store, name, locked) { saved = it } }
            open = true
            text = ""
        }

        // When there are shownRas, the header with the Change toggle is shown. Otherwise the
        // prompt and pickers are always visible, with no toggle.
        if (card.shownRas.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ArtIcon("safety", 22.dp, colors.ink)
                Text("  Your RA  ·  ${raSummary(card)}",
                    color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f))
                // Only flips visibility. Picks and typed text are kept while the picker is closed.
                TextButton(onClick = { open = !open }) { Text(if (open) "Close" else "Change") }
            }
            if (open) {
                Spacer(Modifier.height(8.dp))
                if (card.spotPicks.isNotEmpty()) {
                    Text("On the board", fontSize = 13.sp, color = colors.secondary)
                    // Board picks and building contacts both call pickRa the same way, with the
                    // current saved snapshot, and each result replaces saved.
                    RaChips(card, card.spotPicks, colors, saved) { id ->
                        store.launch { pickRa(id, true, store, saved) { saved = it } }
                    }
                    Spacer(Modifier.height(10.dp))
                }
                // Once one RA is resolved, the full building list is hidden and only board picks
                // and manual adds remain.
                if (!card.resolvedOne) {
                    Text("Everyone in your building", fontSize = 13.sp, color = colors.secondary)
                    RaChips(card, card.contacts, colors, saved) { id ->
                        store.launch { pickRa(id, true, store, saved) { saved = it } }
                    }
                    Spacer(Modifier.height(10.dp))
                }
                Text("Add an RA by first name", fontSize = 13.sp, color = colors.secondary)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it.take(40) },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("e.g. Dana") },
                        singleLine = true,
                    )
                    // Blank input keeps the button disabled, but spaces around a name are not
                    // trimmed, so "Dana " and "Dana" are checked as different names.
                    Button(onClick = { add(text) }, enabled = text.isNotBlank()) { Text("Add") }
                }
                Spacer(Modifier.height(8.dp))
                // Reset is never run directly. It only opens the confirmation dialog below.
                TextButton(onClick = { confirmReset = true }) {
                    Text("Reset to the building default", fontSize = 13.sp)
                }
            }
        } else {
            // No RA known yet: say who is expected rather than showing an empty gap.
            Row(verticalAlignment = Alignment.CenterVertically) {
                ArtIcon("safety", 22.dp, colors.ink)
                Text("  Don't know your RA yet",
                    color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f))
            }
            Text(
                "Pick them and their number shows here. Different floors have different ones.",
                fontSize = 14.sp, color = colors.secondary, modifier = Modifier.padding(top = 4.dp),
            )
            // This layout repeats the board picks and building list with no Change toggle, so they
            // are visible as soon as no RA is known.
            if (card.spotPicks.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text("On the board", fontSize = 13.sp, color = colors.secondary)
                RaChips(card, card.spotPicks, colors, saved) { id ->
                    store.launch { pickRa(id, true, store, saved) { saved = it } }
                }
            }
            // The same resolvedOne rule as in the expanded header applies here, so the building
            // list hides once one RA is resolved.
            if (!card.resolvedOne) {
                Spacer(Modifier.height(10.dp))
                Text("Everyone in your building", fontSize = 13.sp, color = colors.secondary)
                RaChips(card, card.contacts, colors, saved) { id ->
                    store.launch { pickRa(id, true, store, saved) { saved = it } }
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it.take(40) },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("First name") },
                    singleLine = true,
                )
                // Labelled Save here but runs the same add as the Add button, including the
                // duplicate check and setting open.
                Button(onClick = { add(text) }, enabled = text.isNotBlank()) { Text("Save") }
            }
        }
    }

    // Shown whenever confirmReset is true, whichever layout the card is in.
    if (confirmReset) {
        // Confirm clears confirmReset before launching the reset. Once resetRaPicks finishes, the
        // callback closes the picker and sets saved back to null, so add skips its duplicate check
        // until the next add or pick reports a set.
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmReset = false
                    store.launch { resetRaPicks(store) { open = false; saved = null } }
                }) { Text("Reset") }
            },
            dismissButton = { TextButton(onClick = { confirmReset = false }) { Text("Cancel") } },
            title = { Text("Reset to the default?") },
            text = {
                Text("Your own additions and hidden defaults are forgotten. "
                    + "The building's default list comes back.")
            },
        )
    }
}
