/*
 * Lays out a form that picks who receives access and an optional end date, and writes every edit
 * straight into states the caller owns. Two chips flip floorState, which swaps between a
 * floor-code field and one chip per overview member. Both target states keep their values when the
 * mode flips, so switching back restores the earlier entry.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.welrovio.laundryroom.data.AdminOverview

@Composable
fun PauseFormContent(
    floorState: MutableState<Boolean>,
    floorCodeState: MutableState<String>,
    whoState: MutableState<String>,
    untilState: MutableState<String>,
    overview: AdminOverview,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            AdminFacilitiesFloorChips(floorState)
        }
        if (floorState.value) {
            val floorCode = floorCodeState.value
            // Keep digits only, at most four of them.
            val onChange: (String) -> Unit = remember(floorCodeState) {
                { code: String -> floorCodeState.value = code.filter { it.isDigit() }.take(4) }
            }
            // For example, typing a3b07x09 keeps the digits 30709 and then only the first four,
            // 3070.
            OutlinedTextField(
                value = floorCode,
                onValueChange = onChange,
                singleLine = true,
                label = { Text("Floor code (e.g. 3070)") },
            )
        } else FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            AdminFacilitiesOverviewChips(overview, whoState)
        }
        // Ten characters is the length of the YYYY-MM-DD pattern in the label, so longer input is
        // cut rather than rejected.
        val untilValue = untilState.value
        // Input is capped at ten characters.
        val onUntil: (String) -> Unit = remember(untilState) {
            { v: String -> untilState.value = v.take(10) }
        }
        OutlinedTextField(
            value = untilValue,
            onValueChange = onUntil,
            singleLine = true,
            label = { Text("Until (optional, YYYY-MM-DD)") },
        )
    }
}

/** Whom access goes to: a floor, by its typed code (true), or a member picked below (false). */
@Composable
private fun FlowRowScope.AdminFacilitiesFloorChips(floorState: MutableState<Boolean>) {
    // Both chips read the same flag, so exactly one of them shows as selected.
    SafetyChip("A floor", floorState.value) { floorState.value = true }
    SafetyChip("A member", !floorState.value) { floorState.value = false }
}

/** One chip per member of the overview; whoState holds the picked member's id. */
@Composable
private fun FlowRowScope.AdminFacilitiesOverviewChips(overview: AdminOverview, whoState: MutableState<String>) {
    // Selection matches by id rather than name, so members who share a name stay distinct. With no
    // users, no chips appear and whoState keeps its value.
    overview.users.forEach { u -> SafetyChip(u.name, whoState.value == u.id) { whoState.value = u.id } }
}
