/*
 * Builds the scrollable main screen from a LaundryState and an AppStore, and turns taps into
 * writes to the shared MutableState holders passed in. Content stacks the title, an offline
 * notice, the page header, an update banner, inbox cards and the machine grid in one column. No
 * dialog opens here: each action only stores a machine or a sheet in one holder, so the owner of
 * those holders must read them to show the matching sheet or dialog. Inbox dismissal runs as a
 * suspend call launched through the store.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.data.Machine
import com.welrovio.laundryroom.data.MachineStatus
import com.welrovio.laundryroom.store.AppStore

/**
 * Main screen content: title, offline notice, page header, update banner,
 * inbox cards, and the machine grid.
 */
internal class MachinesScreenContent(
    private val state: LaundryState,
    private val store: AppStore,
    private val colors: LaundryColors,
    private val sheet: MutableState<MachineSheet?>,
    private val toEmpty: MutableState<Machine?>,
    private val toMove: MutableState<Machine?>,
    private val tipsFor: MutableState<Machine?>,
    private val person: MutableState<PersonRef?>,
) {
    @Composable
    fun BoxScope.Content() {
        // verticalScroll comes before padding, so the 16dp side space and the 24dp bottom space
        // scroll with the content instead of staying fixed around it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            ScreenTitle(title = state.title)

            // Offline notice while the store cannot reach the network.
            if (store.isOffline) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(Icons.Filled.Warning, contentDescription = null, modifier = Modifier.size(16.dp),
                        tint = colors.secondary)
                    Text("Offline. Showing the last known state.", color = colors.secondary, fontSize = 13.sp)
                }
            }

            // A tap on a machine in the header opens its start sheet, the same result as
            // MachineAction.Start from the grid.
            PageHeader(store, state, { m -> sheet.value = MachineSheet.Start(m) }, leadingCard = false)

            if (!store.updateBannerDismissed) UpdateBanner(store)
            // key(item.id) ties each card's composition to its item, so when a dismissed item
            // leaves visibleInbox the remaining cards keep their own state instead of taking it by
            // position.
            store.visibleInbox.forEach { item ->
                key(item.id) { InboxCard(item) { store.launch { dismissInboxItem(store, item) } } }
            }

            MachineGrid(store, state.machines) { action, machine ->
                handleMachineAction(action, machine)
            }
        }
    }

    private fun handleMachineAction(action: MachineAction, machine: Machine) {
        when (action) {
            MachineAction.Start -> sheet.value = MachineSheet.Start(machine)
            MachineAction.Empty -> toEmpty.value = machine
            MachineAction.ChangeTimer -> sheet.value = MachineSheet.Timer(machine)
            MachineAction.Instruction -> sheet.value = MachineSheet.Instruction(machine)
            MachineAction.Moved -> toMove.value = machine
            MachineAction.Tips -> tipsFor.value = machine
            MachineAction.Person -> {
                // With no uid the person holder is set to null, so no profile opens. A missing
                // name falls back to "Someone", and the instruction is passed as the note only
                // while the machine is Busy.
                person.value = machine.uid?.let { uid ->
                    PersonRef(
                        uid = uid,
                        name = machine.who ?: "Someone",
                        blocked = machine.blocked,
                        note = if (machine.status == MachineStatus.Busy) machine.instruction else null,
                        machine = machine.n,
                    )
                }
            }
        }
    }
}
