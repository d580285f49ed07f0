/*
 * Compose screens for reporting laundry-room faults and for choosing RAs. FaultReportButton opens
 * FaultReportDialog, which keeps its edit and remove-confirmation flags as MutableState objects
 * shared with FaultReportDialogBody and layers FaultLinkDialog or a remove confirmation on top.
 * FaultLinkDialog gets a link by typing or by QR scan and hands it back through onDone. scanQrCode
 * turns ML Kit's callback-based scanner into a suspending call that resolves to a QrResult, and
 * both FaultLinkDialog and scanRoom use it. RaPickerCard keeps the picker's state here and shows a
 * reset confirmation that runs clearRaPickerChoices.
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
import androidx.compose.ui.platform.UriHandler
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

/**
 * Maps facility codes to emoji strings written as UTF-16 escape pairs; a code not in the map gives
 * null from get.
 */
internal val FAC_EMOJI = mapOf("LARM" to "\ud83e\uddfa", "KITH" to "\ud83c\udf73")

/**
 * Outlined button showing the report's label, which opens the fault-report dialog; each button
 * instance has its own open flag.
 */
@Composable
fun FaultReportButton(store: AppStore, fr: FaultReport) {
    val c = Laundry.colors
    var open by remember { mutableStateOf(false) }
    OutlinedButton(onClick = { open = true }, modifier = Modifier.heightIn(min = 40.dp)) {
        ArtIcon("report", 20.dp, contentDescription = null) { Text("\ud83d\udee0\ufe0f", fontSize = 16.sp) }
        Text(" ${fr.label}", color = c.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
    // The dialog is composed only while open, so closing it drops the state it remembers, and the
    // next open starts with no edit or removal pending.
    if (open) FaultReportDialog(store, onClose = { open = false })
}

/**
 * Fault-report dialog whose body is drawn by FaultReportDialogBody; the sub-dialogs below appear
 * on top of it when the shared state asks for them.
 */
@Composable
private fun FaultReportDialog(store: AppStore, onClose: () -> Unit) {
    val c = Laundry.colors
    val uri = LocalUriHandler.current
    val context = LocalContext.current
    // Null when the store has no state yet; it is passed on unchanged and not checked here.
    val fr = store.state?.faultReport
    // The State objects themselves go to the body so it can set them; a non-null place opens the
    // link editor for that place.
    val editingState = remember { mutableStateOf<FaultReport.Place?>(null) }
    var editing by editingState
    val confirmRemoveState = remember { mutableStateOf(false) }
    var confirmRemove by confirmRemoveState

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Close") } },
        title = { Text("Report a fault") },
        text = { FaultReportDialogBody(fr, store, c, uri, editingState, context, confirmRemoveState, onClose) },
    )

    // onDone gives null on cancel, "" when an existing link is cleared, or a web address. editing
    // is reset first so the editor closes whatever the result.
    editing?.let { place ->
        FaultLinkDialog("Fault report for the " + place.name.lowercase(Locale.ROOT), place.url) { url ->
            editing = null
            // An empty string is not null, so a cleared link is still passed to saveFacilityFault.
            if (url != null) store.launch { saveFacilityFault(store, place, url) }
        }
    }

    // The flag is cleared before clearRoomFault is launched, so the confirmation closes at once
    // and does not wait for the removal.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove = false
                    store.launch { clearRoomFault(store) }
                }) { Text("Remove", color = c.red) }
            },
            dismissButton = { TextButton(onClick = { confirmRemove = false }) { Text("Cancel") } },
            title = { Text("Remove your room link?") },
            text = { Text("You can scan the QR code in your room again any time.") },
        )
    }
}

/**
 * Layout for one fault entry: an emoji icon, a title over a subtitle, and a wrapping row of action
 * buttons below.
 */
@Composable
internal fun FaultRow(icon: String, title: String, subtitle: String, actions: @Composable () -> Unit) {
    val c = Laundry.colors
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(icon, fontSize = 22.sp)
            // Weight makes the text column take the leftover width, so long titles wrap instead of
            // pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text(title, color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = c.secondary, fontSize = 13.sp)
            }
        }
        // FlowRow moves actions onto new lines when they don't fit, indented from the icon column.
        FlowRow(
            Modifier.padding(start = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) { actions() }
    }
}

/**
 * Link editor whose save button accepts an empty field only when a link already exists, returning
 * "" to remove it. Any other text must pass FaultReport.isWeb, or an error shows and the dialog
 * stays open.
 */
@Composable
fun FaultLinkDialog(title: String, current: String?, onDone: (String?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded from current only on first composition; a later change to current does not reset what
    // the user typed.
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
                // A scan skips the text field: a web address from the code is handed straight to
                // onDone, and a cancelled scan leaves the dialog as it was.
                OutlinedButton(onClick = {
                    scope.launch {
                        when (val result = scanQrCode(context)) {
                            is QrResult.Found ->
                                if (FaultReport.isWeb(result.text)) onDone(result.text)
                                else error = "That code doesn't hold a web address."
                            // Failed covers a scanner that would not start, a failure callback,
                            // and a code with no raw value.
                            QrResult.Failed -> error = "The scanner didn't start."
                            QrResult.Cancelled -> {}
                        }
                    }
                }) { Text("Scan QR code") }
                // Input is cut to 500 characters, and each edit clears the last error. isError
                // stays false, so errors appear only as the text below.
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
 * Wraps the scanner's task in a coroutine limited to QR codes. Each listener checks isActive so
 * the continuation is resumed at most once and not after the coroutine is cancelled.
 */
suspend fun scanQrCode(context: Context): QrResult = suspendCancellableCoroutine { cont ->
    val options = GmsBarcodeScannerOptions.Builder()
        .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
        .enableAutoZoom()
        .build()
    // Catches exceptions thrown while getting the client or starting the scan, before any listener
    // is attached, and turns them into Failed.
    runCatching {
        GmsBarcodeScanning.getClient(context, options).startScan()
            .addOnSuccessListener { barcode ->
                if (cont.isActive) {
                    // A barcode with a null raw value counts as Failed rather than Found.
                    val raw = barcode.rawValue
                    cont.resume(if (raw != null) QrResult.Found(raw) else QrResult.Failed)
                }
            }
            .addOnCanceledListener { if (cont.isActive) cont.resume(QrResult.Cancelled) }
            .addOnFailureListener { if (cont.isActive) cont.resume(QrResult.Failed) }
    }.onFailure {
        if (cont.isActive) cont.resume(QrResult.Failed)
    }
}


/**
 * Scans the Fault report QR code of the member's room and saves its link. Cancelled shows nothing,
 * because the user backed out on purpose. Only web addresses reach saveRoomFault.
 */
internal fun scanRoom(store: AppStore, context: Context): Job = store.launch {
    // The result decides the message: for example, a code holding "tel:123" would reach the first
    // branch only if isWeb accepts it.
    when (val result = scanQrCode(context)) {
        is QrResult.Found ->
            if (!FaultReport.isWeb(result.text)) {
                store.show("That QR code isn't a web address. Try the Fault report one.", true)
            } else {
                store.saveRoomFault(result.text)
            }
        // Reached on any failure from scanQrCode, including a code with no raw value.
        QrResult.Failed ->
            store.show("Couldn't open the QR scanner. Update Google Play services and try again.", true)
        QrResult.Cancelled -> {}
    }
}

/** Opens a fault report's web page, or dials its tel: number. Opening a link must never crash the dialog, so failures are ignored. */
internal fun openFaultReportUrl(uri: UriHandler, url: String) {
    // The Result is discarded, so the caller never learns whether the page opened.
    runCatching { uri.openUri(url) }
}

/** Who the RAs are, for an admin to choose: the picker's content with its reset question. */
@Composable
fun RaPickerCard(store: AppStore, card: SafetyCard) {
    // These states are remembered here, not inside the content, so the reset dialog and
    // RaPickerCardContent read and write the same values.
    val colors = Laundry.colors
    val open = remember { mutableStateOf(false) }
    val chosen = remember { mutableStateOf<Set<String>?>(null) }
    val query = remember { mutableStateOf("") }
    val confirmReset = remember { mutableStateOf(false) }
    GlassCard(Modifier.fillMaxWidth()) {
        // RaPickerCardContent returns a composable lambda that is called at once with the card's
        // scope as its receiver.
        RaPickerCardContent(store, colors, card, open, chosen, query, confirmReset)(this)
    }
    // The reset dialog closes before clearRaPickerChoices is launched; the open state is passed so
    // that call can change the picker's open flag.
    if (confirmReset.value) {
        ConfirmDialog(
            title = "Reset to floor admins?",
            message = "Every floor admin counts as an RA again.",
            confirmLabel = "Reset",
            onConfirm = {
                confirmReset.value = false
                store.launch { clearRaPickerChoices(store, open) }
            },
            onDismiss = { confirmReset.value = false },
        )
    }
}
