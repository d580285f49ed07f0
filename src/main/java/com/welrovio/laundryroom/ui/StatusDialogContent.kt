/*
 * Renders the body of a status dialog whose state lives in MutableState holders owned by the
 * caller. Tapping a preset chip only writes its key into kind, while the preset argument decides
 * which inputs appear: emoji and message fields, a from/to date pair, or the auto/manual Until
 * chips. Edits only write to those holders and nothing is saved here. The exception is the clear
 * action, which closes the dialog and then asks the store's client to clear the status.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.PersonStatus
import com.welrovio.laundryroom.data.ProfileInfo
import com.welrovio.laundryroom.data.ProfileTexts
import com.welrovio.laundryroom.store.AppStore

/** The status dialog's body: preset chips, the fields of the chosen preset and the clear action. */
@Composable
private fun StatusDialogContent(
    presets: List<ProfileInfo.Preset>,
    kind: MutableState<String>, emoji: MutableState<String>, text: MutableState<String>,
    from: MutableState<String>, to: MutableState<String>, until: MutableState<String>,
    preset: ProfileInfo.Preset?,
    info: ProfileInfo?, currentStatus: PersonStatus?, colors: LaundryColors,
    dismiss: () -> Unit, store: AppStore,
) {
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // An empty list shows a loading line and leaves the chip row below empty; any non-empty
        // list is treated as loaded.
        if (presets.isEmpty()) Text("Loading…", color = colors.secondary)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            presets.forEach { p ->
                val sel = kind.value == p.key
                // A chip is highlighted when kind equals its key. The 999.dp radius exceeds half
                // the chip height, so each chip draws as a pill.
                Box(Modifier.clip(RoundedCornerShape(999.dp)).background(if (sel) colors.green.copy(0.18f) else colors.statProfBg).clickable { kind.value = p.key }.padding(horizontal = 12.dp, vertical = 8.dp)) {
                    Text("${p.emoji} ${p.label}", color = if (sel) colors.green else colors.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        preset?.note?.let { Text(it, color = colors.secondary, fontSize = 13.sp) }
        // The == true check hides the fields both when preset is null and when its custom flag is
        // false.
        if (preset?.custom == true) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Input that would pass the cap (8 characters for emoji, 40 for message) is
                // dropped, so the field keeps its old value. For example, pasting 45 characters
                // into the message changes nothing. Length counts UTF-16 units, so one emoji may
                // use two or more of the 8.
                OutlinedTextField(emoji.value, { if (it.length <= 8) emoji.value = it }, label = { Text("Emoji") }, singleLine = true, modifier = Modifier.width(80.dp))
                OutlinedTextField(text.value, { if (it.length <= 40) text.value = it }, label = { Text("Message (e.g. At gym)") }, singleLine = true, modifier = Modifier.weight(1f))
            }
        }
        if (preset?.dates == true) {
            // Dates are kept exactly as typed; nothing here checks the YYYY-MM-DD format.
            OutlinedTextField(from.value, { from.value = it }, label = { Text("From (YYYY-MM-DD)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(to.value, { to.value = it }, label = { Text("To (YYYY-MM-DD, inclusive)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Text("If you're away on your cleaning day, you'll be asked to find someone to cover.", color = colors.secondary, fontSize = 12.sp)
        } else if (preset != null) {
            Text("Until", color = colors.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each pair maps the key stored in until to its label. If until holds neither key,
                // no chip is highlighted.
                listOf("auto" to "Auto-clear", "manual" to "Until I clear it").forEach { (k, lab) ->
                    val sel = until.value == k
                    Box(Modifier.clip(RoundedCornerShape(999.dp)).background(if (sel) colors.green.copy(0.18f) else colors.statProfBg).clickable { until.value = k }.padding(horizontal = 12.dp, vertical = 8.dp)) { Text(lab, color = if (sel) colors.green else colors.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
                }
            }
        }
        // Falls back to "admins" when info is null or vis returns null for status.
        val who = info?.vis("status") ?: "admins"
        Text("Who sees it: ${ProfileTexts.visLong(who).lowercase()} (Edit profile › Who sees what).", color = colors.secondary, fontSize = 12.sp)
        // Shown only while a status exists. The dialog closes before the coroutine starts, so the
        // UI does not wait. Inside it, the clear call, the profile save from active() and meFresh
        // run in that order.
        if (currentStatus != null) Text("Clear my status", color = colors.red, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable(role = Role.Button) { dismiss(); store.launch { store.sdkClient.run { rpc("me.status.clear", null) { }; asPrefs().rememberProfile(active()); meFresh() } } })
    }
}
