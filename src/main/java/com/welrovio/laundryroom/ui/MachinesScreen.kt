package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.welrovio.laundryroom.data.Machine
import com.welrovio.laundryroom.data.Texts
import com.welrovio.laundryroom.store.AppStore

/**
 * The laundry room's Machines section: the machines under pull-to-refresh, and the sheets and
 * dialogs their cards open (start or change the timer, leave a note, mark empty, "I moved it",
 * tips, and a person's report and block).
 */
@Composable
fun MachinesScreen(store: AppStore) = StateGate(store) { state ->
    val sheet = remember { mutableStateOf<MachineSheet?>(null) }
    val toEmpty = remember { mutableStateOf<Machine?>(null) }
    val toMove = remember { mutableStateOf<Machine?>(null) }
    val tipsFor = remember { mutableStateOf<Machine?>(null) }
    val person = remember { mutableStateOf<PersonRef?>(null) }
    val content = MachinesScreenContent(state, store, Laundry.colors, sheet, toEmpty, toMove, tipsFor, person)

    // A machine opened from the floor page (or a machine's link) opens its sheet here, once.
    val link = store.pendingMachineLink
    LaunchedEffect(link) {
        if (link == null) return@LaunchedEffect
        store.pendingMachineLink = null
        state.machines.firstOrNull { it.n.toString() == link || it.link == link.lowercase() }?.let { sheet.value = MachineSheet.Start(it) }
    }

    Refreshable(store, { store.refresh() }) {
        Box(Modifier.fillMaxSize()) { with(content) { Content() } }
    }

    // The sheets follow the machine's latest state, and close when it is gone.
    when (val s = sheet.value) {
        is MachineSheet.Start -> fresh(state.machines, s.machine)?.let {
            StartSheet(store, it, changeTimer = false, takeover = s.takeover) { sheet.value = null }
        }
        is MachineSheet.Timer -> fresh(state.machines, s.machine)?.let {
            StartSheet(store, it, changeTimer = true, takeover = false) { sheet.value = null }
        }
        is MachineSheet.Instruction -> fresh(state.machines, s.machine)?.let {
            InstructionSheet(store, it) { sheet.value = null }
        }
        null -> Unit
    }
    toEmpty.value?.let { m ->
        ConfirmDialog(
            title = Texts.REALLY_EMPTY_TITLE,
            message = Texts.reallyEmptyMessage(m, state.settings?.contestMinutes),
            confirmLabel = "Mark empty",
            onConfirm = {
                toEmpty.value = null
                store.launch(markEmptyAction(store, m))
            },
            onDismiss = { toEmpty.value = null },
        )
    }
    toMove.value?.let { m ->
        ConfirmDialog(
            title = Texts.movedTitle(m),
            message = Texts.movedMessage(m),
            confirmLabel = "I moved it",
            onConfirm = {
                toMove.value = null
                store.launch(moveMachineAction(store, m, sheet))
            },
            onDismiss = { toMove.value = null },
        )
    }
    tipsFor.value?.let { m ->
        store.tips?.forKind(m.kind)?.let { TipsSheet(m, it) { tipsFor.value = null } }
    }
    PersonDialogs(store, person.value) { person.value = null }
}

private fun fresh(machines: List<Machine>, machine: Machine) = machines.firstOrNull { it.n == machine.n }
