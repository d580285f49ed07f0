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

private val FAC_EMOJI = mapOf("LARM" to "\ud83e\uddfa", "KITH" to "\ud83c\udf73")

@Composable
fun FaultReportButton(store: AppStore, fr: FaultReport) {
    val c = Laundry.colors
    var open by remember { mutableStateOf(false) }
    OutlinedButton(onClick = { open = true }, modifier = Modifier.heightIn(min = 40.dp)) {
        ArtIcon("report", 20.dp, contentDescription = null) { Text("\ud83d\udee0\ufe0f", fontSize = 16.sp) }
        Text(" ${fr.label}", color = c.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
    // The dialog is composed only while open is true. Closing it drops its remembered editing and
    // confirmRemove state, so reopening starts clean.
    if (open) FaultReportDialog(store, onClose = { open = false })
}

@Composable
private fun FaultReportDialog(store: AppStore, onClose: () -> Unit) {
    val c = Laundry.colors
    val uri = LocalUriHandler.current
    val context = LocalContext.current
    val fr = store.state?.faultReport
    var editing by remember { mutableStateOf<FaultReport.Place?>(null) }
    var confirmRemove by remember { mutableStateOf(false) }

    // Opening a link must never crash the dialog, so failures are ignored.
    fun open(url: String) {
        runCatching { uri.openUri(url) }
    }

    // Cancelled shows nothing, because the user backed out on purpose. Only web addresses reach
    // saveRoomFault.
    fun scanRoom(): Job = store.launch {
        when (val result = scanQrCode(context)) {
            is QrResult.Found ->
                if (!FaultReport.isWeb(result.text)) {
                    store.show("That QR code isn't a web address. Try the Fault report one.", true)
                } else {
                    store.saveRoomFault(result.text)
                }
            QrResult.Failed ->
                store.show("Couldn't open the QR scanner. Update Google Play services and try again.", true)
            QrResult.Cancelled -> {}
        }
    }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Close") } },
        title = { Text("Report a fault") },
        text = {
            if (fr == null) {
                Text("Nothing to report to yet.")
                // Returns from the text lambda only. With no fault-report data, the message is the
                // whole body and none of the rows below are built.
                return@AlertDialog
            }
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                for (place in fr.facilities) {
                    // Keying by id keeps each row's state with its place if the facilities list
                    // reorders or shrinks.
                    key(place.id) {
                        // Types missing from FAC_EMOJI fall back to the building icon.
                        FaultRow(
                            FAC_EMOJI[place.type] ?: "\ud83c\udfe2",
                            place.name,
                            if (place.url != null) "Opens its fault report" else "No link yet",
                        ) {
                            val url = place.url
                            if (url != null) TextButton(onClick = { open(url) }) { Text("Open") }
                            TextButton(onClick = { editing = place }) { Text(if (url == null) "Add link" else "Change") }
                        }
                    }
                }
                // The room row appears only when canSetRoom is true. Its link is added only by
                // scanning here, never by typing.
                if (fr.canSetRoom) {
                    FaultRow(
                        "\ud83d\udecf\ufe0f",
                        "My room" + (fr.roomNo?.let { " $it" } ?: ""),
                        if (fr.room != null) "Only you see this link"
                        else "Scan the Fault report QR code in your room once",
                    ) {
                        val room = fr.room
                        if (room != null) {
                            TextButton(onClick = { open(room) }) { Text("Open") }
                            TextButton(onClick = { confirmRemove = true }) { Text("Remove") }
                        } else {
                            TextButton(onClick = { scanRoom() }) { Text("Scan") }
                        }
                    }
                }
                // The Repairs row is hidden unless there is a link or a phone number. Each button
                // appears only for the value that exists.
                if (fr.url != null || fr.phone != null) {
                    FaultRow("\ud83d\udd27", "Repairs", "Anything else in the building") {
                        fr.url?.let { url -> TextButton(onClick = { open(url) }) { Text("Open") } }
                        // A tel: URI goes through the same openUri call, so the phone text is used
                        // exactly as stored.
                        fr.phone?.let { phone -> TextButton(onClick = { open("tel:$phone") }) { Text("Call") } }
                    }
                }
                Text(
                    "Something dangerous, like a fire or a flood? Call 112, then tell your RA from the Safety page.",
                    color = c.secondary, fontSize = 13.sp, lineHeight = 18.sp,
                )
            }
        },
    )

    // editing is cleared before saving, so both Cancel (null) and a save close the link dialog. An
    // empty string from Remove is passed on to saveFacilityFault as is. Only null skips the save.
    editing?.let { place ->
        FaultLinkDialog("Fault report for the " + place.name.lowercase(Locale.ROOT), place.url) { url ->
            editing = null
            if (url != null) store.launch { store.saveFacilityFault(place, url) }
        }
    }

    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove = false
                    store.launch { store.clearRoomFault() }
                }) { Text("Remove", color = c.red) }
            },
            dismissButton = { TextButton(onClick = { confirmRemove = false }) { Text("Cancel") } },
            title = { Text("Remove your room link?") },
            text = { Text("You can scan the QR code in your room again any time.") },
        )
    }
}

@Composable
private fun FaultRow(icon: String, title: String, subtitle: String, actions: @Composable () -> Unit) {
    val c = Laundry.colors
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(icon, fontSize = 22.sp)
            Column(Modifier.weight(1f)) {
                Text(title, color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = c.secondary, fontSize = 13.sp)
            }
        }
        FlowRow(
            Modifier.padding(start = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) { actions() }
    }
}

@Composable
fun FaultLinkDialog(title: String, current: String?, onDone: (String?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded from current only when the dialog first composes. Later changes to current do not
    // overwrite what the user typed.
    var text by remember { mutableStateOf(current ?: "") }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { onDone(null) },
        confirmButton = {
            TextButton(onClick = {
                val trimmed = text.trim()
                // Clearing an existing link hands back an empty string.
                if (trimmed.isEmpty() && current != null) onDone("")
                else if (FaultReport.isWeb(trimmed)) onDone(trimmed)
                else error = "Type an address starting with https://"
            }) { Text(if (text.isBlank() && current != null) "Remove" else "Save") }
        },
        dismissButton = { TextButton(onClick = { onDone(null) }) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Scan the Fault report QR code in the room, or type its address.", fontSize = 14.sp)
                // Runs in this dialog's scope, so leaving the dialog cancels the wait. A scanned
                // web address is handed back at once without pressing Save.
                OutlinedButton(onClick = {
                    scope.launch {
                        when (val result = scanQrCode(context)) {
                            is QrResult.Found ->
                                if (FaultReport.isWeb(result.text)) onDone(result.text)
                                else error = "That code doesn't hold a web address."
                            QrResult.Failed -> error = "The scanner didn't start."
                            QrResult.Cancelled -> {}
                        }
                    }
                }) { Text("Scan QR code") }
                OutlinedTextField(
                    value = text,
                    onValueChange = {
                        text = it.take(500)
                        error = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Address") },
                    placeholder = { Text("https://") },
                    isError = false,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    singleLine = true,
                )
                error?.let { Text(it, color = Laundry.colors.red, fontSize = 13.sp) }
            }
        },
    )
}

/**
 * Suspends until the Play services scanner reports one outcome. Every listener checks isActive
 * first, so only the first outcome resumes, and a coroutine already cancelled (for example, its
 * dialog closed) is never resumed.
 */
suspend fun scanQrCode(context: Context): QrResult = suspendCancellableCoroutine { cont ->
    val options = GmsBarcodeScannerOptions.Builder()
        .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
        .enableAutoZoom()
        .build()
    // getClient or startScan can throw before any listener is attached. That is reported as
    // Failed, so callers always get a result instead of an exception.
    runCatching {
        GmsBarcodeScanning.getClient(context, options).startScan()
            .addOnSuccessListener { barcode ->
                if (cont.isActive) {
                    val raw = barcode.rawValue
                    // A barcode with no text value counts as a failure, not a find, so Found never
                    // carries null.
                    cont.resume(if (raw != null) QrResult.Found(raw) else QrResult.Failed)
                }
            }
            .addOnCanceledListener { if (cont.isActive) cont.resume(QrResult.Cancelled) }
            .addOnFailureListener { if (cont.isActive) cont.resume(QrResult.Failed) }
    }.onFailure {
        if (cont.isActive) cont.resume(QrResult.Failed)
    }
}

/** Where your RA is shown, before it is chosen, and when it is not known yet. */
@Composable
fun RaPickerCard(store: AppStore, card: SafetyCard) {
    val colors = Laundry.colors
    var open by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    // Stays null until an add or pick reports back the saved set. Until then, add performs no
    // duplicate check of its own.
    var saved by remember { mutableStateOf<Set<String>?>(null) }
    var confirmReset by remember { mutableStateOf(false) }

    GlassCard(Modifier.fillMaxWidth(), radius = 20.dp, padding = 16.dp) {
        // Takes a snapshot of saved, so the duplicate check and addRa both see the same set even
        // if a pick updates it meanwhile.
        fun add(name: String) {
            val locked = saved
            if (locked != null && name in locked) {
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
                TextButton(onClick = { open = !open }) { Text(if (open) "Close" else "Change") }
            }
            if (open) {
                Spacer(Modifier.height(8.dp))
                if (card.spotPicks.isNotEmpty()) {
                    Text("On the board", fontSize = 13.sp, color = colors.secondary)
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
                    Button(onClick = { add(text) }, enabled = text.isNotBlank()) { Text("Add") }
                }
                Spacer(Modifier.height(8.dp))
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
            if (card.spotPicks.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text("On the board", fontSize = 13.sp, color = colors.secondary)
                RaChips(card, card.spotPicks, colors, saved) { id ->
                    store.launch { pickRa(id, true, store, saved) { saved = it } }
                }
            }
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
                Button(onClick = { add(text) }, enabled = text.isNotBlank()) { Text("Save") }
            }
        }
    }

    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmReset = false
                    store.launch { resetRaPicks(store) { open = false } }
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
