package com.welrovio.laundryroom.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.AppUpdate
import com.welrovio.laundryroom.data.CleaningNotify
import com.welrovio.laundryroom.store.AppStore

/**
 * Card for sending a cleaning notice to the whole floor or to one of your groups, saying up front
 * whether it goes out right away or waits for an admin.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CleaningNoticeCard(store: AppStore, n: CleaningNotify) {
    val p = Laundry.colors
    // The default target is group when you have any groups, otherwise floor. rememberSaveable
    // keeps a restored choice over this default.
    val to = rememberSaveable { mutableStateOf(if (n.groups.isEmpty()) "floor" else "group") }
    // Starts on the first group's id, or null when you are in no group.
    val group = rememberSaveable { mutableStateOf<Int?>(n.groups.firstOrNull()?.first) }
    val text = rememberSaveable { mutableStateOf("") }
    // A group picked earlier can disappear from n.groups after a restore or refresh. The pick then
    // falls back to the first group, or to null when there are none, so a chip always matches the
    // stored group.
    if (to.value == "group" && n.groups.none { it.first == group.value }) {
        group.value = n.groups.firstOrNull()?.first
    }
    // A floor notice on a day that isn't a cleaning day needs an admin's approval.
    val floorWaits = to.value == "floor" && !n.floorDirect

    GlassCard(Modifier.fillMaxWidth(), null, 20.dp, 16.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("🧹 Send a cleaning notice", color = p.ink, fontSize = 16.sp,
                fontWeight = FontWeight.Bold)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // One target for the whole floor, then one per group.
                val chipColors = Laundry.colors
                val floorOn = to.value == "floor"
                Box(
                    Modifier.clip(CircleShape).background(if (floorOn) chipColors.red else chipColors.glass)
                        .clickable { to.value = "floor" }.padding(horizontal = 12.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("The whole floor", color = if (floorOn) chipColors.onAccent else chipColors.ink,
                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                n.groups.forEach { (g, label) ->
                    val on = to.value == "group" && group.value == g
                    Box(
                        Modifier.clip(CircleShape).background(if (on) chipColors.red else chipColors.glass)
                            .clickable { to.value = "group"; group.value = g }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("Group $label", color = if (on) chipColors.onAccent else chipColors.ink,
                            fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it.take(n.max) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("What are you asking?") },
                maxLines = 6,
                minLines = 2,
            )
            // Where it lands, said before it is sent.
            Text(
                buildString {
                    // A group notice always reads as going out right away, whatever floorDirect
                    // says. Only floor notices can wait for approval.
                    append(if (to.value == "group") "Goes to your group right away."
                    else if (n.floorDirect) "Goes to everyone on the floor right away."
                    else "Today isn't a cleaning day, so an admin approves it first.")
                    // With 3 left, this adds " 3 left today." and the line is skipped when left is
                    // null.
                    n.left?.let { append(" $it left today.") }
                    append(" People can turn these off.")
                },
                color = p.secondary,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
            // Your notices still waiting for an admin.
            n.myPending.forEach {
                // Each pending notice is previewed with at most its first 80 characters.
                Text("⏳ Waiting for an admin: “${it.take(80)}”", color = p.secondary, fontSize = 13.sp)
            }
            PillButton(
                if (floorWaits) "Ask an admin" else "Send",
                enabled = !store.isBusy && text.value.isNotBlank() && n.left != 0,
                onClick = { store.launch { submitCleaningNotice(store, to, group, text) } },
            )
        }
    }
}
