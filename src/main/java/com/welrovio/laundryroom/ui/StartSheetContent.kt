/*
 * Renders the body of the start sheet as a scrolling column. Every control reads and writes state
 * holders passed in by the caller, so choices survive recomposition and the caller sees them too.
 * The switch shows or hides the preset chips, a picker or dial, and a hint. All of these write the
 * same minutes state, so a chip stays highlighted only while its value matches what the dial or
 * picker last set. The final button passes that shared state to saveTimer or begin, depending on
 * changeTimer, and stays disabled while working is true.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.Machine
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.StartOutcome

/**
 * The body of the start sheet: the machine's name, an optional timer and the start or save button.
 */
@Composable
internal fun ColumnScope.StartSheetContent(
    presets: List<Int>,
    machine: Machine,
    store: AppStore,
    wantsTimer: MutableState<Boolean>,
    minutes: MutableIntState,
    working: MutableState<Boolean>,
    occupied: MutableState<StartOutcome.Occupied?>,
    reservation: MutableState<StartOutcome.Reservation?>,
    now: Long,
    step: Int,
    maxMinutes: Int,
    colors: LaundryColors,
    hint: String,
    /** True when adjusting a running cycle's timer rather than starting one. */
    changeTimer: Boolean,
    takeover: Boolean,
    onDismiss: () -> Unit,
) {
    // The outer column scrolls so that content taller than the sheet stays reachable, and spacedBy
    // puts 16 dp between each section.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column {
            Text(machine.name, color = colors.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(
                if (changeTimer) "How much longer?" else "How long does it run?",
                color = colors.secondary,
                fontSize = 15.sp,
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (changeTimer) "Timer" else "Tell me when it's done",
                color = colors.ink,
                fontSize = 16.sp,
                modifier = Modifier.weight(1f),
            )
            Switch(
                checked = wantsTimer.value,
                onCheckedChange = { wantsTimer.value = it },
            )
        }

        if (wantsTimer.value) {
            // chunked(4) splits the presets into rows of at most four, so six presets become one
            // row of 4 and one row of 2.
            presets.chunked(4).forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A chip is selected only when its value equals minutes exactly, so a value
                    // between presets leaves no chip highlighted. contentDescription gives screen
                    // readers the unit that the label leaves out.
                    row.forEach { m ->
                        ChoiceChip(
                            label = "$m",
                            selected = minutes.intValue == m,
                            modifier = Modifier.weight(1f),
                            onClick = { minutes.intValue = m },
                            contentDescription = "$m minutes",
                        )
                    }
                    // Pad a short last row so its chips keep the width of the full rows.
                    if (presets.size > 4) {
                        // With six presets, the second row gets 4 - 2 = 2 spacers of weight 1, so
                        // every chip stays a quarter of the width. With four or fewer presets
                        // there is only one row and no padding, so three presets each take a
                        // third.
                        repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }

            // store.classicTimer chooses which control sets minutes. Both controls get the same
            // maxMinutes, step and now, and both write back into minutes.
            if (store.classicTimer) {
                ClassicPicker(
                    minutes = minutes.intValue,
                    step = step,
                    onChange = { minutes.intValue = it },
                    maxMinutes = maxMinutes,
                    startMs = now,
                )
            } else {
                // onSet and onTurn both write minutes, so either callback updates the chip
                // selection and the value the button sends.
                ParkingMeter(
                    maxMinutes,
                    minutes.intValue,
                    null,
                    now,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    width = 260.dp,
                    step = step,
                    onSet = { minutes.intValue = it },
                    onTurn = { minutes.intValue = it },
                )
            }

            Text(
                hint,
                color = colors.secondary,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        } else if (changeTimer) {
            // This note appears only when the switch is off in change-timer mode. When starting a
            // cycle with the switch off, nothing is shown here.
            Text(
                "Turns the timer off. Others can remind you right away.",
                color = colors.secondary,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }

        PillButton(
            text = when {
                // changeTimer is checked first, so a save in progress reads "Saving…" and never
                // "Starting…".
                changeTimer -> if (working.value) "Saving…" else "Save"
                working.value -> "Starting…"
                else -> machine.kind.startLabel
            },
            onClick = {
                if (changeTimer) {
                    saveTimer(store, working, machine, onDismiss, wantsTimer, minutes)
                } else {
                    // Only begin receives occupied, reservation and takeover. saveTimer gets just
                    // the shared timer state.
                    begin(store, working, machine, onDismiss, wantsTimer, minutes, occupied, reservation, takeover)
                }
            },
            enabled = !working.value,
            modifier = Modifier.fillMaxWidth(),
            primary = true,
        )
    }
}
