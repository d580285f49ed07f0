/*
 * Shows the actions for an I.O.U. that someone owes the user: a reminder button, and a pass-it-on
 * button when there are people to pass it to and it hasn't already been passed on. Both send an
 * "iou" action through act. The pass-on button fills the shared choice state, and its callback
 * sends the picked person as the transfer target.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrovio.laundryroom.data.CleaningState
import com.welrovio.laundryroom.store.AppStore

/** The buttons under an I.O.U. that someone owes me: ask to repay, and pass it on. */
@Composable
internal fun CleaningScreenIouButtons(
    x: CleaningState.IOU,
    store: AppStore,
    cs: CleaningState,
    choice: MutableState<Choice?>,
    act: (String, Map<String, Any>) -> Unit
) {
    // Debts the user owes get no buttons here; everything below needs iOwe to be false.
    if (!x.iOwe) {
        OutlinePillButton("Ask to repay", { act("iou", mapOf("id" to x.id, "action" to "remind")) }, enabled = !store.isBusy)

        // Hidden when there are no transferTargets or when transferTo is already set.
        if (cs.transferTargets.isNotEmpty() && x.transferTo == null) {
            OutlinePillButton("Pass it on to…", {
                // Target ids become strings for Choice and are parsed back with toInt, so id 7
                // goes out as "7" and returns as 7.
                choice.value = Choice(
                    "Pass on what ${x.who} owes you",
                    "${x.who} would owe that person instead, and you'd be square with them. ${x.who} has to agree.",
                    cs.transferTargets.map { (id, name) -> "$id" to name }
                ) { to ->
                    act("iou", mapOf("id" to x.id, "action" to "transfer", "to" to to.toInt()))
                }
            }, enabled = !store.isBusy)
        }
    }
}
