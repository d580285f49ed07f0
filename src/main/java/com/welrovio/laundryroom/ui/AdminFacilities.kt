/*
 * Renders the admin facilities section in Compose. It shows one card per facility with action
 * pills, a clickable fault-report link and the access rows for that facility, then an add-facility
 * card and a set of dialogs. Each pill stores the tapped facility in one of the remembered state
 * variables, and a non-null value shows the matching dialog further down. Each confirm clears that
 * state before starting its store call inside store.launch. Facilities, access entries and types
 * all come from the AdminFacilities argument, and overview is only passed through to the grant
 * form.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.AdminFacilities
import com.welrovio.laundryroom.data.AdminOverview
import com.welrovio.laundryroom.store.AppStore

// Leading emoji per facility code for the admin list rows.
private val FAC_ICON = mapOf(
    "LARM" to "\uD83E\uDDFA",
    "KITH" to "\uD83C\uDF73",
)

/**
 * Stateless towards the data: every change goes through AppStore, so the cards only change when
 * the caller recomposes with new AdminFacilities.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AdminFacilitiesSection(store: AppStore, overview: AdminOverview, facilities: AdminFacilities) {
    val c = Laundry.colors
    val uriHandler = LocalUriHandler.current

    // Each non-null item below opens its dialog. Setting it back to null closes the dialog, and
    // the dialog's remembered drafts leave composition with it.
    var faultItem by remember { mutableStateOf<AdminFacilities.Item?>(null) } // facility open for fault report
    var renameItem by remember { mutableStateOf<AdminFacilities.Item?>(null) } // facility being renamed
    var deleteItem by remember { mutableStateOf<AdminFacilities.Item?>(null) } // facility whose access is managed
    var showTypes by remember { mutableStateOf(false) } // add-facility dialog open
    var grantItem by remember { mutableStateOf<AdminFacilities.Item?>(null) } // facility being given access to

    Text(
        "Each facility can have its own Fault report QR code. Residents see them under Facilities \u2192 Fault report, next to the QR code for their own room.",
        color = c.secondary, fontSize = 14.sp, lineHeight = 19.sp,
    )

    // key(fac.id) ties each card's composition state to the facility id rather than its list
    // position, so reordering or removing facilities does not shift state onto the wrong card.
    facilities.list.forEach { fac ->
        key(fac.id) {
            // Access entries are a flat list for all facilities, filtered here per card by
            // facility id.
            val access = facilities.access.filter { it.facility == fac.id }
            GlassCard(Modifier.fillMaxWidth(), padding = 16.dp, topMargin = 20.dp) {
                // Types missing from FAC_ICON fall back to the single default glyph.
                Text("${FAC_ICON[fac.type] ?: "\uD83D\uDCCD"} ${fac.name}", fontSize = 15.sp, lineHeight = 21.sp,
                    color = c.ink, fontWeight = FontWeight.Black, letterSpacing = (-0.2).sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    IconPillButton("Add fault report…", accent = true) { faultItem = fac }
                    IconPillButton("Fault notifications",
                        badge = access.size.takeIf { it > 0 }?.toString()) { deleteItem = fac }
                    IconPillButton("Rename") { renameItem = fac }
                    IconPillButton("Give access") { grantItem = fac }
                }
                // The facility's current fault-report page opens on tap.
                val url = fac.faultUrl
                // url is a local val, so the null check smart-casts it and the click lambda
                // captures a non-null string.
                if (!url.isNullOrEmpty()) {
                    Text(url, fontSize = 12.sp, lineHeight = 17.sp, color = c.blue,
                        textDecoration = TextDecoration.Underline, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.clickable { uriHandler.openUri(url) })
                }
                if (access.isEmpty()) {
                    Text(
                        "No routed email addresses yet.",
                        fontSize = 12.sp, lineHeight = 18.sp, color = c.secondary,
                    )
                } else {
                    access.forEach { pat ->
                        SubRow {
                            Column(Modifier.weight(1f)) {
                                Text(pat.whoName, fontSize = 12.sp, lineHeight = 17.sp,
                                    color = c.ink, letterSpacing = (-0.2).sp)
                                pat.until?.let { Text("until $it", fontSize = 11.sp, color = c.secondary) }
                            }
                            // Builds a revoke action for this row and invokes it inside
                            // store.launch.
                            TextButton(onClick = { store.launch { AdminFacilitiesRevokeAction(store, pat)() } }) { Text("Revoke") }
                        }
                    }
                }
            }
        }
    }

    // The add card only opens the dialog. The type and name are collected in the showTypes dialog
    // at the end.
    GlassCard(Modifier.fillMaxWidth(), padding = 16.dp, topMargin = 20.dp) {
        Text("Add a facility", fontSize = 15.sp, lineHeight = 21.sp, color = c.ink,
            fontWeight = FontWeight.Black, letterSpacing = (-0.2).sp)
        Text(
            "Pick a facility type and give it a name. Each facility gets its own Fault report QR code.",
            fontSize = 11.sp, lineHeight = 17.sp, color = c.secondary,
        )
        IconPillButton("Add facility…", accent = true) { showTypes = true }
    }

    Text("Timers, reminders and bookings are under Settings in this tab.", color = c.secondary, fontSize = 12.sp)

    // Fault-report link and QR code for whichever facility is open.
    faultItem?.let { fac ->
        val target = "Fault report for the ${fac.name.lowercase()}"
        // The callback gets a url or null. The dialog closes in both cases, but reportFault runs
        // only for a non-null url.
        FaultLinkDialog(target, fac.faultUrl) { url ->
            faultItem = null
            if (url != null) {
                store.launch { reportFault(store, fac, url) }
            }
        }
    }

    // Rename a facility.
    renameItem?.let { fac ->
        var draft by remember(fac.id) { mutableStateOf(fac.name) }
        // Save is enabled only when the trimmed draft is non-empty and differs from the current
        // name. For example, a draft of " Laundry " for a facility named "Laundry" trims to the
        // same name and stays disabled.
        AlertDialog(
            onDismissRequest = { renameItem = null },
            confirmButton = {
                val newName = draft.trim()
                TextButton(
                    onClick = {
                        renameItem = null
                        store.launch { renameFacility(store, fac, mutableStateOf(newName)) }
                    },
                    enabled = newName.isNotEmpty() && newName != fac.name,
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { renameItem = null }) { Text("Cancel") } },
            title = { Text("Rename facility") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        "This only renames the facility.",
                        fontSize = 13.sp, lineHeight = 18.sp,
                    )
                    LabeledField("Name", draft) { draft = it }
                }
            },
        )
    }

    // Add a routed email address to a facility's fault notifications.
    deleteItem?.let { fac ->
        var notify by remember(fac.id) { mutableStateOf(true) }
        // The drafts are keyed by fac.id, so they start fresh if the dialog switches to a
        // different facility without closing. The notify switch starts on.
        var emailDraft by remember(fac.id) { mutableStateOf("") }
        var formError by remember(fac.id) { mutableStateOf<String?>(null) }
        var nameDraft by remember(fac.id) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { deleteItem = null },
            confirmButton = {
                TextButton(onClick = {
                    val email = emailDraft.trim()
                    if (email.isEmpty()) {
                        // An email that is blank after trimming keeps the dialog open with this
                        // message. Any other text is sent without further checks.
                        formError = "Enter an email address."
                    } else {
                        // The dialog is closed before the store call starts. A trimmed but
                        // possibly empty name and the switch value are passed along with the
                        // email.
                        deleteItem = null
                        store.launch { store.addFacilityAccess(fac, email, nameDraft.trim(), notify) }
                    }
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { deleteItem = null }) { Text("Cancel") } },
            title = {
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("Fault notifications", fontSize = 18.sp, lineHeight = 25.sp)
                    Text(fac.name, fontSize = 14.sp, lineHeight = 19.sp, fontWeight = FontWeight.Medium)
                }
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        "Add the email a routed fault report should be mailed to.",
                        fontSize = 11.sp, lineHeight = 18.sp,
                    )
                    // Editing the email clears any earlier error, so the message only shows until
                    // the next keystroke.
                    LabeledField("Email address", emailDraft) { emailDraft = it; formError = null }
                    LabeledField("Name", nameDraft) { nameDraft = it }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Email on each fault report", fontSize = 13.sp, modifier = Modifier.weight(1f))
                        Switch(checked = notify, onCheckedChange = { notify = it })
                    }
                    formError?.let { Text(it, fontSize = 12.sp, lineHeight = 17.sp) }
                }
            },
        )
    }

    // Give a floor (by its code) or a member access to a facility, until a day or for good.
    grantItem?.let { fac ->
        val floorState = remember(fac.id) { mutableStateOf(true) }
        // These are handed to PauseFormContent as MutableState objects rather than values. The
        // confirm button reads whatever values are left in them when it is pressed.
        val floorCodeState = remember(fac.id) { mutableStateOf("") }
        val whoState = remember(fac.id) { mutableStateOf("") }
        val untilState = remember(fac.id) { mutableStateOf("") }
        // The confirm button picks its key from floorState. When it is true with floor code "3B",
        // the map gets "floor" to "3B"; when false, it gets "who" to the member text. An empty
        // until becomes null, and the button stays disabled while the chosen value is empty.
        AlertDialog(
            onDismissRequest = { grantItem = null },
            confirmButton = {
                val who = if (floorState.value) "floor" to floorCodeState.value else "who" to whoState.value
                TextButton(onClick = {
                    grantItem = null
                    store.launch {
                        store.facilityAdmin(mapOf("action" to "give", "facility" to fac.id, who, "until" to untilState.value.ifEmpty { null }))
                    }
                }, enabled = who.second.isNotEmpty()) { Text("Give access") }
            },
            dismissButton = { TextButton(onClick = { grantItem = null }) { Text("Cancel") } },
            title = { Text("Give access to ${fac.name}") },
            text = { PauseFormContent(floorState, floorCodeState, whoState, untilState, overview) },
        )
    }

    // Add a facility: pick its type and give it a name.
    if (showTypes) {
        // Prefer a type other than the laundry room and kitchen as the default.
        var typeKey by remember { mutableStateOf(facilities.types.firstOrNull { it.first !in setOf("LARM", "KITH") }?.first ?: facilities.types.firstOrNull()?.first) }
        // The default typeKey is the first type not in LARM/KITH. With types LARM, KITH and a
        // third code, the third is picked; with only LARM and KITH, LARM is picked; with no types
        // it is null and Add does nothing. None of these states are keyed, so they reset each time
        // the dialog leaves composition.
        var typeName by remember { mutableStateOf("") }
        var typeOpen by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showTypes = false },
            confirmButton = {
                TextButton(onClick = {
                    val key = typeKey; val name = typeName.trim()
                    if (key != null && name.isNotEmpty()) {
                        // These resets clear the form even though closing the dialog also drops
                        // its remembered state. They run only when both a type and a non-blank
                        // name are present.
                        typeName = ""
                        typeOpen = false
                        showTypes = false
                        store.launch { store.addFacility(key, name) }
                    }
                }) { Text("Add") }
            },
            dismissButton = { TextButton(onClick = { showTypes = false }) { Text("Cancel") } },
            title = { Text("Add facility") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box {
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable { typeOpen = true }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The label shows the display name for typeKey. It falls back to the
                            // raw code when that code is not in the list, and to "Choose a type"
                            // when no key is set.
                            Text(
                                facilities.types.firstOrNull { it.first == typeKey }?.second ?: (typeKey ?: "Choose a type"),
                                fontSize = 14.sp, lineHeight = 19.sp,
                                modifier = Modifier.weight(1f),
                            )
                            Text("\u25BE", fontSize = 12.sp, lineHeight = 16.sp)
                        }
                        // Choosing an item stores its code and closes the menu. The visible label
                        // then updates from the lookup above.
                        DropdownMenu(expanded = typeOpen, onDismissRequest = { typeOpen = false }) {
                            facilities.types.forEach { (code, name) ->
                                DropdownMenuItem({ Text(name) }, { typeKey = code; typeOpen = false })
                            }
                        }
                    }
                    // The name is trimmed only on Add, so surrounding spaces here are harmless.
                    OutlinedTextField(value = typeName, onValueChange = { typeName = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("Name") })
                }
            },
        )
    }
}

/** One row under a facility's card: an address its fault reports are mailed to. */
@Composable
private fun SubRow(content: @Composable RowScope.() -> Unit) =
    Row(Modifier.fillMaxWidth().padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically, content = content)
