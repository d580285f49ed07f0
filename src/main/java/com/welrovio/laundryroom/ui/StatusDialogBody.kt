/*
 * Builds the "Your status" dialog. StatusDialog starts a profile load and keeps the editable
 * fields in remembered MutableState holders. It passes those same holders to StatusDialogBody and
 * to the confirm button. The body writes user edits straight into the holders, so confirm reads
 * whatever was last entered. Which fields appear depends on the chosen preset: custom emoji and
 * text, a from/to date pair, or "until" chips.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.PersonStatus
import com.welrovio.laundryroom.data.ProfileInfo
import com.welrovio.laundryroom.data.ProfileTexts
import com.welrovio.laundryroom.store.AppStore
import java.time.LocalDate
import java.time.ZoneId

/**
 * "Your status": a preset with its text, dates or end, and clearing the one set. The presets come
 * with the profile, which loads here when none is held; a status being set starts from today.
 */
@Composable
fun StatusDialog(store: AppStore, onDismiss: () -> Unit) {
    val colors = Laundry.colors
    // Keyed on Unit, so the load runs once each time the dialog enters composition. The loader
    // gets the effect's coroutine scope, which is cancelled when the dialog leaves.
    LaunchedEffect(Unit) { ProfileLoader(store)(this) }
    val info = store.profile
    val presets = info?.schema?.statuses.orEmpty()
    val status = info?.status
    // These fields are keyed on status. When the stored status object changes, for example once
    // the profile arrives, they reset to its values; otherwise edits survive recomposition.
    val kind = remember(status) { mutableStateOf(status?.kind.orEmpty()) }
    val emoji = remember(status) { mutableStateOf(status?.emoji ?: "💬") }
    val text = remember(status) { mutableStateOf(status?.text.orEmpty()) }
    // Today's date is taken in the store's time zone, with a fixed zone when state has none.
    // LocalDate.toString gives ISO form, for example 2024-03-05, the same shape used for from.
    val today = LocalDate.now(ZoneId.of(store.state?.timeZone ?: "Europe/Stockholm")).toString()
    val from = remember(status) { mutableStateOf(status?.from ?: today) }
    val to = remember(status) { mutableStateOf(status?.to.orEmpty()) }
    // Not keyed on status, so it starts at "today" whenever the dialog is composed afresh,
    // whatever the stored status holds.
    val until = remember { mutableStateOf("today") }
    // This is null when kind is empty or matches no preset, for example before presets load. A
    // null preset hides every preset-specific control below.
    val preset = presets.firstOrNull { it.key == kind.value }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { StatusDialogConfirm(preset, store, onDismiss, kind, text, emoji, from, to, until, colors).invoke() },
        dismissButton = { StatusDialogCancelButton(onDismiss, colors).invoke() },
        title = { Text("Your status") },
        text = { StatusDialogBody(presets, colors, preset, info, status, onDismiss, store, kind, emoji, text, from, to, until) },
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun StatusDialogBody(
    presets: List<ProfileInfo.Preset>,
    colors: LaundryColors,
    preset: ProfileInfo.Preset?,
    info: ProfileInfo?,
    status: PersonStatus?,
    onDismiss: () -> Unit,
    store: AppStore,
    kind: MutableState<String>,
    emoji: MutableState<String>,
    text: MutableState<String>,
    from: MutableState<String>,
    to: MutableState<String>,
    until: MutableState<String>,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Presets stay empty until the profile loads. The chip row below still renders, just with
        // no chips.
        if (presets.isEmpty()) Text("Loading…", color = colors.secondary)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            StatusPresetChips(presets, kind)
        }
        preset?.note?.let { Text(it, color = colors.secondary, fontSize = 13.sp) }
        // Custom presets: short emoji plus free text, both length-limited
        if (preset != null && preset.custom) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Input longer than 8 characters is dropped and the previous value kept. Length
                // counts UTF-16 units, so one emoji can use two or more.
                OutlinedTextField(value = emoji.value, onValueChange = { if (it.length <= 8) emoji.value = it },
                    modifier = Modifier.width(80.dp), label = { Text("Emoji") }, singleLine = true)
                // Same rule with a 40-character cap: an edit that would reach 41 is ignored.
                OutlinedTextField(value = text.value, onValueChange = { if (it.length <= 40) text.value = it },
                    modifier = Modifier.weight(1f), label = { Text("Text") }, singleLine = true)
            }
        }
        if (preset != null && preset.dates) {
            // Dates are plain text here, with no format check in this composable.
            OutlinedTextField(value = from.value, onValueChange = { from.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("From") }, singleLine = true)
            OutlinedTextField(value = to.value, onValueChange = { to.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("To") }, singleLine = true)
            Text("If you're away on your cleaning day, you'll be asked to find someone to cover.",
                color = colors.secondary, fontSize = 12.sp)
        } else if (preset != null) {
            // Presets without dates choose an end from the until chips instead of a date pair.
            Text("Until", color = colors.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                StatusUntilChips(until)
            }
        }
        // Falls back to "admins" when there is no profile or vis returns null.
        val vis = info?.vis("status") ?: "admins"
        Text("Who sees it: ${ProfileTexts.visLong(vis).lowercase()} (Edit profile › Who sees what).",
            color = colors.secondary, fontSize = 12.sp)
        // Clearing is offered only when a status is currently stored.
        if (status != null) {
            Text(
                "Clear my status",
                color = colors.red, fontWeight = FontWeight.SemiBold, fontSize = 14.sp,
                modifier = Modifier.clickable(role = Role.Button) {
                    // The dialog is dismissed first. Clearing then runs through the store's launch
                    // rather than in the dialog's composition.
                    onDismiss()
                    store.launch { clearStatus(store) }
                },
            )
        }
    }
}
