package com.welrovio.laundryroom.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrovio.laundryroom.data.CleaningState
import com.welrovio.laundryroom.store.AppStore

/**
 * The buttons under a cleaning request that waits on me: yes, can't, and,
 * for exchange and gswap requests, another day.
 */
@Composable
internal fun RequestButtons(
    r: CleaningState.Request,
    store: AppStore,
    cs: CleaningState,
    choice: MutableState<Choice?>,
    act: (String, Map<String, Any>) -> Unit
) {
    // Every answer button is disabled while the store is busy.
    PillButton("Yes", { act("answer", mapOf("id" to r.id, "action" to "accept")) }, enabled = !store.isBusy)
    OutlinePillButton("Can't", { act("answer", mapOf("id" to r.id, "action" to "decline")) }, enabled = !store.isBusy)

    // Only exchange and gswap requests can be countered with another day.
    if (r.kind == "exchange" || r.kind == "gswap") {
        OutlinePillButton("Another day", { scheduleChoice(cs, store, r, choice, act) }, enabled = !store.isBusy)
    }
}

/** My other days, to offer in place of the one being asked about. */
private fun scheduleChoice(
    cs: CleaningState,
    store: AppStore,
    r: CleaningState.Request,
    choice: MutableState<Choice?>,
    act: (String, Map<String, Any>) -> Unit
) {
    val mine = cs.schedule.filter { d -> d.mine && d.coveringFor == null && d.day != r.day2 }
    // With no day to offer, a message replaces the dialog.
    if (mine.isEmpty()) {
        store.show("You have no other day coming up.", true)
        return
    }

    // The picked day goes back as day2 with the "counter" action.
    choice.value = Choice(
        "Suggest another day",
        "Pick one of your days instead.",
        mine.map { it.day to it.label }
    ) { picked -> act("answer", mapOf("id" to r.id, "action" to "counter", "day2" to picked)) }
}
