/*
 * Renders the emergency broadcast form inside a column: a heading and explanation, a row of safety
 * card chips, and then the title and message fields, two toggles and the send and cancel buttons.
 * Every form value lives in a MutableState holder supplied by the caller, so edits made here are
 * read by BroadcastSend, which gets the same holders. Send starts a store coroutine that builds a
 * BroadcastSend and awaits send(). Cancel clears the template, title and body but leaves both
 * toggles as they are.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Column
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

import com.welrovio.laundryroom.data.SafetyCard
import com.welrovio.laundryroom.store.AppStore

import kotlin.Pair
import kotlin.text.take

internal class BroadcastFormContent(
    private val colors: LaundryColors,
    private val title: MutableState<String>,
    private val body: MutableState<String>,
    private val askSafe: MutableState<Boolean>,
    private val guests: MutableState<Boolean>,
    private val card: SafetyCard,
    private val template: MutableState<String?>,
    private val store: AppStore,
    private val confirm: MutableState<Pair<Int, String>?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                "Emergency broadcast to the floor",
                color = colors.ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Everyone on the floor gets it right away, even on silent. You confirm with your passkey or password first.",
                color = colors.secondary,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) { SafetyCardChips(card, template, title) }
            // Column is inline, so this return leaves Content itself: while no template is chosen,
            // only the heading, explanation and chips are composed.
            if (template.value == null) return

            OutlinedTextField(
                title.value,
                { title.value = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Title") },
                singleLine = true,
            )
            OutlinedTextField(
                body.value,
                { body.value = it.take(500) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Message") },
                placeholder = { Text("What happened and what to do") },
                maxLines = 6,
                minLines = 2,
            )
            Text(
                "Written in another language? An English translation is added.",
                color = colors.secondary,
                fontSize = 13.sp,
            )
            ToggleRow(
                "Ask everyone to answer",
                "They tap I'm safe or I need help. You see who needs help.",
                askSafe.value,
                { askSafe.value = it },
            )
            ToggleRow(
                "Also guests from other floors",
                "They may be in the laundry room right now.",
                guests.value,
                { guests.value = it },
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The button is disabled while store.isBusy is true.
                PillButton(
                    "Send broadcast…",
                    onClick = {
                        store.launch {
                            // A new BroadcastSend is built per click and shares these holders, so
                            // its reset on success clears this form; chosen is left at its null
                            // default.
                            BroadcastSend(store, template, title, body, askSafe, guests).send()
                        }
                    },
                    enabled = !store.isBusy,
                    color = RED,
                )
                // Setting template to null hides the fields through the early return above; unlike
                // a successful send, the toggles keep their values.
                OutlinePillButton("Cancel", onClick = {
                    template.value = null
                    title.value = ""
                    body.value = ""
                })
            }
        }
    }
}
