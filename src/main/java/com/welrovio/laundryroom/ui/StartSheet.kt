package com.welrovio.laundryroom.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.welrovio.laundryroom.data.Machine
import com.welrovio.laundryroom.data.Texts
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.StartOutcome
import kotlin.math.ceil

/** Minutes the timer pickers move by. */
private const val TIMER_STEP = 5

/**
 * The sheet that starts [machine], with the optional "tell me when it's done" timer, or with
 * [changeTimer] sets a new timer on your running load. A machine someone else has asks "Is X's
 * laundry gone?" before taking it over; reservation-only time offers to ask the booker or an admin.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StartSheet(store: AppStore, machine: Machine, changeTimer: Boolean, takeover: Boolean, onDismiss: () -> Unit) {
    val c = Laundry.colors
    val now = rememberNow()
    val wantsTimer = remember { mutableStateOf(true) }
    // A running timer starts from the minutes it has left; a new one from the kind's usual length.
    val minutes = remember {
        val left = machine.endMs?.takeIf { changeTimer }?.let { ceil((it - now) / 60_000.0).toInt().coerceIn(1, store.maxTimerMinutes) }
        mutableIntStateOf(left ?: store.defaultMinutes(machine.kind))
    }
    val working = remember { mutableStateOf(false) }
    val occupied = remember { mutableStateOf<StartOutcome.Occupied?>(null) }
    val reservation = remember { mutableStateOf<StartOutcome.Reservation?>(null) }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.pane,
    ) {
        StartSheetContent(
            presets = store.timerPresets,
            machine = machine,
            store = store,
            wantsTimer = wantsTimer,
            minutes = minutes,
            working = working,
            occupied = occupied,
            reservation = reservation,
            now = now,
            step = TIMER_STEP,
            maxMinutes = store.maxTimerMinutes,
            colors = c,
            hint = "You get a notification when it's done, and others see when it will be free.",
            changeTimer = changeTimer,
            takeover = takeover,
            onDismiss = onDismiss,
        )
    }
    occupied.value?.let { o ->
        AlertDialog(
            onDismissRequest = { occupied.value = null },
            title = { Text(Texts.takeoverTitle(machine, o.who)) },
            text = { Text(Texts.takeoverMessage(machine, o.who, o.since)) },
            confirmButton = {
                TextButton(onClick = {
                    occupied.value = null
                    begin(store, working, machine, onDismiss, wantsTimer, minutes, occupied, reservation, takeover = true)
                }) { Text(Texts.USING_IT_NOW, color = c.blue, fontWeight = FontWeight.SemiBold) }
            },
            dismissButton = {
                TextButton(onClick = {
                    occupied.value = null
                    onDismiss()
                    store.launch(startSheetMarkEmptyAction(store, machine))
                }) { Text(Texts.JUST_MARK_FREE, color = c.blue) }
                TextButton(onClick = { occupied.value = null }) { Text("Cancel", color = c.blue) }
            },
        )
    }
    reservation.value?.let { r ->
        ConfirmDialog(
            title = Texts.RESERVATION_TITLE,
            message = r.message,
            confirmLabel = if (r.canAsk) Texts.askButton(r.who) else "OK",
            onConfirm = {
                reservation.value = null
                if (r.canAsk) {
                    onDismiss()
                    store.launch(startSheetWalkinAction(store, machine))
                }
            },
            onDismiss = { reservation.value = null },
        )
    }
}

/**
 * Starts [machine] with the picked minutes, or none when the timer is off. Started closes the
 * sheet; a machine someone has, or reservation-only time, opens its question instead.
 */
internal fun begin(
    store: AppStore,
    working: MutableState<Boolean>,
    machine: Machine,
    onDismiss: () -> Unit,
    wantsTimer: MutableState<Boolean>,
    minutes: MutableIntState,
    occupied: MutableState<StartOutcome.Occupied?>,
    reservation: MutableState<StartOutcome.Reservation?>,
    takeover: Boolean,
) {
    working.value = true
    store.launch {
        val outcome = store.start(machine, if (wantsTimer.value) minutes.intValue else null, takeover)
        working.value = false
        when (outcome) {
            StartOutcome.Started -> onDismiss()
            is StartOutcome.Occupied -> occupied.value = outcome
            is StartOutcome.Reservation -> reservation.value = outcome
            StartOutcome.Failed -> Unit
        }
    }
}

/** Sets a new timer on your running [machine], or turns it off when the switch is off, and closes the sheet. */
internal fun saveTimer(
    store: AppStore,
    working: MutableState<Boolean>,
    machine: Machine,
    onDismiss: () -> Unit,
    wantsTimer: MutableState<Boolean>,
    minutes: MutableIntState,
) {
    working.value = true
    store.launch {
        store.setServerTimer(machine, if (wantsTimer.value) minutes.intValue else 0)
        working.value = false
        onDismiss()
    }
}
