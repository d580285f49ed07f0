/*
 * Renders the emergency broadcast form inside a card, reading and writing form state that the
 * caller owns through the MutableState parameters. Template pills fill the template and title
 * states, and the fields, toggles and floor picker below appear only once a template is set. In a
 * whole-building scope the floor picker edits floors, where null stands for every floor. Send
 * first checks the caller's chosen list and then runs sendBroadcast in the store's launch, while
 * Cancel clears the template and text states, which hides the rest of the form again.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.BroadcastScope
import com.welrovio.laundryroom.data.SafetyCard
import com.welrovio.laundryroom.store.AppStore

/** Content of the emergency broadcast form card. */
@Composable
fun ColumnScope.BroadcastFormBody(
    scope: BroadcastScope?,
    colors: LaundryColors,
    title: MutableState<String>,
    body: MutableState<String>,
    askSafe: MutableState<Boolean>,
    guests: MutableState<Boolean>,
    card: SafetyCard,
    template: MutableState<String?>,
    floors: MutableState<Set<String>?>,
    store: AppStore,
    chosen: List<String>?,
    confirm: MutableState<Pair<Int, String>?>,
) {
    Column(Modifier, Arrangement.spacedBy(10.dp), Alignment.Start) {
        // A null scope gets the single-floor wording in both this heading and the text below.
        Text(
            if (scope != null) "Emergency broadcast" else "Emergency broadcast to the floor",
            color = colors.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold,
        )
        Text(
            if (scope != null)
                "Everyone on the floors you choose gets it right away, even on silent. " +
                    "You confirm with your passkey or password first."
            else
                "Everyone on the floor gets it right away, even on silent. " +
                    "You confirm with your passkey or password first.",
            color = colors.secondary, fontSize = 14.sp, lineHeight = 19.sp,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The template and title states handed in here are the same ones the guard below and
            // the Title field read.
            BroadcastFormTemplates(card, template, title)
        }
        // The rest of the form only shows once a template is picked.
        if (template.value != null) {
            // Typed or pasted input is cut to its first 80 characters, so a 100-character paste
            // keeps 80; the message below is capped at 500 the same way.
            OutlinedTextField(title.value, { title.value = it.take(80) },
                label = { Text("Title") }, singleLine = true,
                modifier = Modifier.fillMaxWidth())
            OutlinedTextField(body.value, { body.value = it.take(500) },
                label = { Text("Message") }, placeholder = { Text("What's happening?") },
                minLines = 2, maxLines = 6, modifier = Modifier.fillMaxWidth())
            Text("Written in another language? An English translation is added.",
                color = colors.secondary, fontSize = 13.sp)
            ToggleRow(
                "Ask everyone to answer",
                "They tap I'm safe or I need help. You see who needs help.",
                askSafe.value, { askSafe.value = it },
            )
            // Floor picker, only when the scope spans more than one floor.
            if (scope != null && scope.floors.size > 1) {
                // No floor selection yet in a whole-building scope means every floor.
                val wholeOn = scope.whole && floors.value == null
                // Floor codes are the first half of each scope pair and stand in for the selection
                // while floors is null.
                val codes = scope.floors.map { it.first }.toSet()
                Text("Who gets it", color = colors.ink, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold)
                if (scope.whole) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Going back to every floor sets null rather than the full set, so wholeOn
                        // becomes true again.
                        FilterPill("Every floor", wholeOn) { floors.value = null }
                        scope.floors.forEach { (floor, label) ->
                            FilterPill(
                                if (wholeOn) "Just floor $label" else "Add $label",
                                false,
                            ) {
                                // With codes {1, 2, 3} and every floor on, "Just floor 2" gives
                                // {2}. Otherwise the pill adds its floor to the current selection,
                                // and since its own selected flag is false it never shows as on.
                                floors.value =
                                    if (wholeOn) setOf(floor) else (floors.value ?: codes) + floor
                            }
                        }
                    }
                }
                // The single-floor toggles show only when a narrower selection exists or the scope
                // is not whole-building.
                if (!wholeOn) {
                    // Toggle single floors; at least one stays selected.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // In a whole-building scope a null selection counts as every code;
                        // otherwise every floor in the scope shows as selected.
                        val active = when {
                            scope.whole -> floors.value ?: codes
                            else -> codes
                        }
                        scope.floors.forEach { (floor, label) ->
                            FilterPill(label, floor in active, {
                                // Only whole-building scopes change floors here; other scopes
                                // leave the state as it is.
                                if (scope.whole) {
                                    val deselecting = floor in (floors.value ?: codes)
                                    if (deselecting) {
                                        // Deselecting the last floor returns before any write, so
                                        // {2} stays {2}, while {1, 2} minus 1 becomes {2}.
                                        if ((floors.value ?: codes).size <= 1)
                                            return@FilterPill
                                        floors.value =
                                            (floors.value ?: codes) - floor
                                    } else {
                                        // Adding a floor starts from every code when nothing has
                                        // been picked yet.
                                        floors.value =
                                            (floors.value ?: codes) + floor
                                    }
                                }
                            })
                        }
                    }
                }
            }
            ToggleRow(
                "Also guests from other floors",
                "They may be in the laundry room right now.",
                guests.value, { guests.value = it },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                PillButton(
                    "Send broadcast…",
                    onClick = {
                        if (chosen != null && chosen.isEmpty()) {
                            store.show("Choose at least one floor.", true)
                        } else {
                            store.launch {
                                sendBroadcast(
                                    store, chosen, template, title, body,
                                    askSafe, guests, confirm,
                                )
                            }
                        }
                    },
                    color = colors.red, enabled = !store.isBusy,
                )
                OutlinePillButton("Cancel") {
                    // Clearing template hides all fields below the template pills; the ask-safe
                    // and guests toggles keep their values.
                    template.value = null; title.value = ""; body.value = ""
                    floors.value = null
                }
            }
        }
    }
}
