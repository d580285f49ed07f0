/*
 * Lays out a broadcast card's action row from flags on the Broadcast. The safe answer and Details
 * call the store directly. The help, withdraw and resolve buttons only set the caller-owned
 * askHelp, askRetract and askResolve flags to true, leaving any follow-up to whoever reads those
 * flags.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.Broadcast
import com.welrovio.laundryroom.store.AppStore

/**
 * Action row of a broadcast card: the safety response buttons (or the response already given),
 * a link to the details, and the withdraw and resolve buttons when they apply.
 */
@Composable
fun androidx.compose.foundation.layout.FlowRowScope.BroadcastCardRowContent(
    broadcast: Broadcast,
    store: AppStore,
    full: Boolean,
    askHelp: MutableState<Boolean>,
    askRetract: MutableState<Boolean>,
    askResolve: MutableState<Boolean>,
) {
    // Answer buttons appear only when the broadcast asks for safety, was not sent by this user,
    // and has no response yet.
    if (broadcast.askSafe && !broadcast.fromMe && broadcast.myResponse == null) {
        // The safe answer is sent at once in a coroutine started by store.launch, with no
        // confirmation step.
        WhiteButton("✅ I'm safe", onClick = remember(store, broadcast) { {
            store.launch { store.respondBroadcast(broadcast.id, "safe") }
        } })
        WhiteButton("🆘 I need help", onClick = remember { { askHelp.value = true } })
    } else if (broadcast.myResponse != null) {
        // Any response other than "safe" is shown as the help message.
        val label = if (broadcast.myResponse == "safe") "✅ You said you're safe"
            else "🆘 Your RA knows you need help"
        Text(
            label,
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(vertical = 8.dp),
        )
    }
    // When full is true, the Details link is left out.
    if (!full) {
        GhostWhiteButton("Details", onClick = remember(store, broadcast) { { store.openSafety(broadcast.id) } })
    }
    if (broadcast.canRetract) {
        GhostWhiteButton("Withdraw", onClick = remember { { askRetract.value = true } })
    }
    if (broadcast.canResolve) {
        GhostWhiteButton("Resolve…", onClick = remember { { askResolve.value = true } })
    }
}
