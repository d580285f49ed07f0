package com.welrovio.laundryroom.ui

import androidx.compose.foundation.background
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
 * All form state arrives as MutableState from the caller, so this composable holds none of its
 * own.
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
            // The "r" prefix keeps a received alert's key apart from a sent alert with the same
            // id. Keys keep each card's state with its alert when the list changes.
            key("r${a.id}") { UrgentAlertCard(store, a) }
        }

        // Sent alerts, tinted by the recipient's answer.
        for (a in mine.sent) {
            // The "s" prefix matches the "r" prefix above, so a received and a sent alert sharing
            // an id never collide.
            key("s${a.id}") {
                Column(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            when (a.state) {
                                "ack" -> colors.good
                                "cant" -> colors.amber
                                else -> RED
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
                    // Only alerts marked canForward get this button; tapping it hands the alert to
                    // forwardOfState.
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
            // Order matters: a pause message wins over everything, then the card-level switch,
            // then the daily limit. The send form shows only when none of these apply.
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

            // Admins are never stopped by the daily count; only non-admins with zero left see
            // this.
            !mine.admin && mine.left == 0 -> {
                Text(
                    "You've sent today's urgent alert. In an emergency call 112, or knock on your RA's door.",
                    color = colors.secondary,
                    fontSize = 14.sp,
                )
            }

            else -> {
                // A warning from the server side of mine replaces the default help text whenever
                // it is non-null.
                Text(
                    mine.warning ?: "For emergencies only: water left running, fire or smoke, a leak." +
                        " One a day. It rings on the RA's phone even on silent.",
                    color = colors.secondary,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )

                // Recipient picker.
                Box {
                    // If the stored recipient is null or not in people, the prompt text shows
                    // instead of a name.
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
                        // Picking a person saves the id on the store, not in local state, and
                        // closes the menu.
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
                    val fallback = card.securityContact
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
                    // Selection is a single key, so picking a reason deselects the previous one.
                    for (r in card.reasons) {
                        FeatureChip(
                            label = "${r.emoji} ${r.label}",
                            selected = reasonState.value == r.key,
                            onClick = { reasonState.value = r.key },
                            selectedColor = RED,
                        )
                    }
                }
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

                // Disabled while the store is busy, so a second hold can't start another send.
                HoldToSend(
                    label = "Hold to send the alert",
                    enabled = !store.isBusy(),
                    onConfirm = {
                        val to = store.safetyAlertTo
                        val reason = reasonState.value
                        when {
                            // The recipient is checked before the reason, so only one error shows
                            // per attempt.
                            to == null -> store.show("Choose who gets the alert first.", isError = true)
                            reason == null -> store.show("Choose what's happening first.", isError = true)
                            else -> store.launch { sendUrgentAlert(store, to, reason, whereState, reasonState) }
                        }
                    },
                    onTooShort = { store.show("Press and hold for 2 seconds to send.") },
                )
            }
        }
    }
}
