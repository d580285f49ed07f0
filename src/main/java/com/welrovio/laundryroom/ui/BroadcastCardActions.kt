/*
 * Builds the action row of a safety broadcast card inside a FlowRow: an answer prompt or the
 * user's recorded answer, then Details, Withdraw and Resolve buttons as the card mode and
 * broadcast flags allow. Only the safe answer calls the store directly; the help, Withdraw and
 * Resolve buttons just set caller-owned MutableState flags, which the caller must watch to act on
 * them.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.Broadcast
import com.welrovio.laundryroom.store.AppStore

@Composable
fun FlowRowScope.BroadcastCardActions(
    broadcast: Broadcast,
    store: AppStore,
    full: Boolean,
    askHelp: MutableState<Boolean>,
    askRetract: MutableState<Boolean>,
    askResolve: MutableState<Boolean>
) {
    // Recipients of a safety check who haven't answered yet get the two answer buttons
    if (broadcast.askSafe && !broadcast.fromMe && broadcast.myResponse == null) {
        WhiteButton("\u2705 I'm safe") { store.launch { respondSafeBroadcast(store, broadcast) } }
        WhiteButton("\ud83c\udd98 I need help") { askHelp.value = true }
    } else if (broadcast.myResponse != null) {
        // Shown whenever myResponse is non-null, even if askSafe is false; any value other than
        // "safe" shows the help text.
        Text(
            if (broadcast.myResponse == "safe") "\u2705 You said you're safe"
            else "\ud83c\udd98 Your RA knows you need help",
            modifier = Modifier.padding(vertical = 8.dp),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }

    // Details is hidden when full is true and otherwise opens the safety screen for this
    // broadcast's id.
    if (!full) {
        GhostWhiteButton(text = "Details") { store.openSafety(broadcast.id) }
    }

    if (broadcast.canRetract) {
        GhostWhiteButton("Withdraw") { askRetract.value = true }
    }

    if (broadcast.canResolve) {
        GhostWhiteButton("Resolve\u2026") { askResolve.value = true }
    }
}
