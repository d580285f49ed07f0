/*
 * Builds the urgent-alert section of a Compose safety screen: received alerts with answer buttons,
 * sent alerts with their status, and a form that sends a new alert through a two-second hold.
 * UrgentBox keeps the form state in remember slots: the place text, the chosen reason, whether the
 * menu is open and which alert is being forwarded. It hands those MutableState holders to
 * UrgentBoxContent, which reads and writes them directly. The chosen recipient is kept in
 * store.safetyAlertTo rather than in local state. The confirm callback given to HoldToSend checks
 * recipient and reason, then launches sendUrgentAlert, which clears the form only after
 * AppStore.sendUrgent reports success.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.withTimeoutOrNull
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.HousingOnDuty
import com.welrovio.laundryroom.data.SafetyCard
import com.welrovio.laundryroom.data.UrgentAlert
import com.welrovio.laundryroom.data.UrgentMine
import com.welrovio.laundryroom.store.AppStore

/**
 * Draws the heading, the alert lists and, when sending is allowed, the form. It holds no state of
 * its own, so every edit goes through the passed MutableState holders or the store. people is a
 * list of id-to-name pairs: selection compares by id and the menu shows the name.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.UrgentBoxContent(
    mine: UrgentMine,
    colors: LaundryColors,
    store: AppStore,
    card: SafetyCard,
    duty: HousingOnDuty?,
    whereState: MutableState<String>,
    reasonState: MutableState<String?>,
    forwardOfState: MutableState<UrgentAlert?>,
    people: List<Pair<String, String>>,
    menuState: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            if (mine.admin) "Urgent alert" else "Alert an RA",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            color = colors.ink,
        )

        // Received alerts that can still be answered.
        for (a in mine.received.filter { it.canAnswer }) {
            // Only alerts with canAnswer are shown. The "r" and "s" prefixes keep received and
            // sent keys apart, and keying by id keeps each card's composition attached to its
            // alert as the lists change.
            key("r${a.id}") { UrgentAlertCard(store, a) }
        }

        // Sent alerts, tinted by the recipient's answer.
        for (a in mine.sent) {
            key("s${a.id}") {
                // The background tint follows a.state: "ack" gives the good color, "cant" gives
                // amber, and any other value gives red, each drawn at 10% alpha.
                Column(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            when (a.state) {
                                "ack" -> colors.good
                                "cant" -> colors.amber
                                else -> colors.red
                            }.copy(alpha = 0.1f)
                        )
                        .padding(12.dp),
                ) {
                    Text(
                        "${a.reason.emoji} ${a.reason.label}${a.where?.let { " · $it" } ?: ""}",
                        fontWeight = FontWeight.Bold,
                        color = colors.ink,
                        fontSize = 15.sp,
                    )
                    Text(
                        "${a.statusLine} · ${a.at}",
                        color = colors.secondary,
                        fontSize = 14.sp,
                    )
                    // Setting forwardOfState opens the forwarding dialog in UrgentBox, which reads
                    // the same holder.
                    if (a.canForward) {
                        OutlinePillButton(
                            text = "Alert another RA…",
                            onClick = { forwardOfState.value = a },
                            modifier = Modifier.padding(top = 6.dp),
                        )
                    }
                }
            }
        }

        when {
            // Branches are checked in order, so a pause message wins over the disabled notice, and
            // both win over the daily limit; only the else branch shows the form. Admins skip the
            // limit check, so left == 0 blocks members only.
            mine.paused != null -> {
                Text(mine.paused, color = colors.secondary, fontSize = 14.sp)
            }

            !card.canAlert -> {
                Text(
                    "Urgent alerts are turned off here. In an emergency call 112.",
                    color = colors.secondary,
                    fontSize = 14.sp,
                )
            }

            !mine.admin && mine.left == 0 -> {
                Text(
                    "You've sent today's urgent alert. In an emergency call 112, or knock on your RA's door.",
                    color = colors.secondary,
                    fontSize = 14.sp,
                )
            }

            else -> {
                // A non-null mine.warning replaces the default guidance text entirely rather than
                // being added to it.
                Text(
                    mine.warning ?: "For emergencies only: water left running, fire or smoke, a leak." +
                        " One a day. It rings on the RA's phone even on silent.",
                    color = colors.secondary,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )

                // Recipient picker.
                Box {
                    // If no recipient is chosen, or the stored id isn't among people, the button
                    // shows a prompt naming the role to pick instead of a name.
                    val toName = people.find { it.first == store.safetyAlertTo }?.second
                        ?: if (mine.admin) "choose a person" else "choose an RA"
                    OutlinePillButton(
                        text = "To: $toName ▾",
                        onClick = { menuState.value = true },
                    )
                    DropdownMenu(
                        expanded = menuState.value,
                        onDismissRequest = { menuState.value = false },
                    ) {
                        // Picking a person writes the id straight to the store, so the choice is
                        // held there rather than in this composable, and the menu closes.
                        for ((pid, name) in people) {
                            DropdownMenuItem(
                                text = { Text(name) },
                                onClick = {
                                    store.safetyAlertTo = pid
                                    menuState.value = false
                                },
                            )
                        }
                    }
                }
                // Warns that an off-duty recipient won't be rung, and who to call instead.
                duty?.let { d ->
                    val fallback = card.security
                        ?.let { "${it.label} (${it.phone})" }
                        ?: "112"
                    Text(
                        "${d.name} is off duty${d.detail?.let { " ($it)" } ?: ""}. Their phone won't" +
                            " ring. You'll be asked to call $fallback instead.",
                        fontSize = 14.sp,
                        color = colors.ink,
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(colors.amber.copy(alpha = 0.14f))
                            .padding(10.dp),
                    )
                }

                Text(
                    "What's happening",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = colors.ink,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The chips act as a single choice: tapping one stores its key, and tapping
                    // the selected chip again keeps it selected. A reason therefore can't be
                    // cleared here; only a successful send resets it.
                    for (r in card.reasons) {
                        FeatureChip(
                            label = "${r.emoji} ${r.label}",
                            selected = reasonState.value == r.key,
                            onClick = { reasonState.value = r.key },
                            selectedColor = colors.red,
                        )
                    }
                }
                // onValueChange keeps only the first 80 characters, so a longer paste is cut; for
                // example, 95 pasted characters are stored as 80.
                OutlinedTextField(
                    value = whereState.value,
                    onValueChange = { v -> whereState.value = v.take(80) },
                    label = { Text("Where") },
                    placeholder = { Text("bathroom sink, level 3 east") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )

                Text(
                    "If someone's life is in danger, call 112 first.",
                    color = colors.secondary,
                    fontSize = 13.sp,
                )

                // The recipient is checked before the reason, so with both missing only the
                // recipient message shows. Both values are read when the hold completes, not
                // captured when the button was composed.
                HoldToSend(
                    label = "Hold to send the alert",
                    enabled = !store.isBusy,
                    onConfirm = {
                        val to = store.safetyAlertTo
                        val reason = reasonState.value
                        when {
                            to == null -> store.show("Choose who gets the alert first.", true)
                            reason == null -> store.show("Choose what's happening first.", true)
                            else -> store.launch { sendUrgentAlert(store, to, reason, whereState, reasonState) }
                        }
                    },
                    onTooShort = { store.show("Press and hold for 2 seconds to send.") },
                )
            }
        }
    }
}

/**
 * The urgent alerts on the Safety page: the ones received to answer, the ones sent with their
 * answers, and the form that sends one. Members alert their RAs; an admin alerts anyone on the floor.
 */
@Composable
fun UrgentBox(store: AppStore, card: SafetyCard, mine: UrgentMine) {
    val colors = Laundry.colors
    val where = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf<String?>(null) }
    val forwardOf = remember { mutableStateOf<UrgentAlert?>(null) }
    val menu = remember { mutableStateOf(false) }
    // Admins choose from the store's member list, which is empty while it is null; members choose
    // from card.ras. Both lists drop the current user.
    val people = if (mine.admin) store.members?.members.orEmpty().filter { !it.me }.map { it.id to it.name }
    else card.ras.filter { !it.me }.map { it.id to it.name }
    GlassCard(Modifier.fillMaxWidth(), tint = colors.red.copy(alpha = 0.06f)) {
        UrgentBoxContent(mine, colors, store, card, null, where, reason, forwardOf, people, menu)
    }
    // Another RA than the one who can't come, or who hasn't answered.
    forwardOf.value?.let { a ->
        AlertDialog(
            onDismissRequest = { forwardOf.value = null },
            confirmButton = {},
            title = { Text("Alert another RA") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The choices leave out the current user and the alert's original recipient
                    // (a.toId). confirmButton is empty because tapping a name both chooses and
                    // confirms.
                    card.ras.filter { !it.me && it.id != a.toId }.forEach { ra ->
                        key(ra.id) {
                            PersonChoice(ra.name) {
                                // The dialog closes before the forward is launched, so it doesn't
                                // stay open while the store call runs.
                                forwardOf.value = null
                                store.launch { store.forwardUrgent(a.id, ra.id) }
                            }
                        }
                    }
                }
            },
            dismissButton = { TextButton(onClick = { forwardOf.value = null }) { Text("Cancel") } },
        )
    }
}

/** An alert sent to me that waits for my answer: what, where, from whom, and On it or Can't come. */
@Composable
fun UrgentAlertCard(store: AppStore, a: UrgentAlert) {
    val colors = Laundry.colors
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(colors.red.copy(alpha = 0.14f)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("${a.reason.emoji} ${a.reason.label}${a.where?.let { " · $it" } ?: ""}", fontWeight = FontWeight.Bold, color = colors.ink, fontSize = 15.sp)
        Text("From ${a.fromName} · ${a.at}", color = colors.secondary, fontSize = 14.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The answers "ack" and "cant" are the same states that tint sent alerts. Both buttons
            // are disabled while the store is busy, which blocks a second tap while an answer is
            // in progress.
            PillButton("On it", { store.launch { store.answerUrgent(a.id, "ack") } }, enabled = !store.isBusy, color = colors.red)
            OutlinePillButton("Can't come", { store.launch { store.answerUrgent(a.id, "cant") } }, enabled = !store.isBusy)
        }
    }
}

/** How long [HoldToSend] must be held. */
private const val HOLD_MS = 2_000L

/**
 * A button that acts only when held for two seconds, so an alert isn't sent by a stray tap;
 * let go sooner and [onTooShort] says so.
 */
@Composable
fun HoldToSend(label: String, enabled: Boolean, onConfirm: () -> Unit, onTooShort: () -> Unit) {
    val colors = Laundry.colors
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(50))
            .background(if (enabled) colors.red else colors.red.copy(alpha = 0.4f))
            .pointerInput(enabled) {
                // pointerInput is keyed on enabled, so the gesture coroutine restarts whenever
                // enabled flips. While disabled, it returns at once and no press is detected.
                if (!enabled) return@pointerInput
                // withTimeoutOrNull returns null only when 2,000 ms pass before release, so
                // onConfirm fires at the two-second mark while the finger is still down, not on
                // lift. Lifting at 800 ms makes tryAwaitRelease return true, and a cancelled press
                // makes it return false; both results are non-null and call onTooShort.
                detectTapGestures(onPress = {
                    // Still pressed when the time is up: sent; let go before: too short.
                    if (withTimeoutOrNull(HOLD_MS) { tryAwaitRelease() } == null) onConfirm() else onTooShort()
                })
            }
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = colors.onAccent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/** Sends the alert; once it went, the form starts empty again. */
suspend fun sendUrgentAlert(store: AppStore, to: String, reason: String, where: MutableState<String>, reasonState: MutableState<String?>) {
    // A blank or whitespace-only place is sent as null. On failure nothing is reset, so the user
    // can retry with the same entries; the recipient in the store stays as chosen either way.
    if (store.sendUrgent(to, reason, where.value.trim().ifEmpty { null })) {
        where.value = ""
        reasonState.value = null
    }
}
