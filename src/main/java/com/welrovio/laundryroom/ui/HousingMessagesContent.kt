/*
 * Draws one staff-inbox thread as a vertical stack: a subject row with an optional red Waiting
 * tag, a line built from resident, room and floor, the posts, a reply box, and a Close or Reopen
 * button. Replies go through sendHousingReply and the button launches toggleThread on the store's
 * scope, and both are handed onChanged.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.HmsgThread
import com.welrovio.laundryroom.store.AppStore

import kotlin.collections.listOfNotNull

/** One thread of the staff inbox: its subject, who wrote, the posts, a reply box and Close or Reopen. */
@Composable
internal fun MessageThreadContent(
    thread: HmsgThread,
    colors: LaundryColors,
    store: AppStore,
    showClosed: Boolean,
    onChanged: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RawText(thread.subject, Modifier.weight(1f), colors.ink, 16.sp, FontWeight.SemiBold)
            if (thread.waiting) Tag("Waiting", colors.red)
        }
        // Null parts are dropped before joining, so a resident and floor with no room give two
        // parts around one separator.
        val meta = listOfNotNull(thread.resident, thread.room, thread.floor).joinToString(" · ")
        RawText(meta, color = colors.secondary, fontSize = 13.sp)
        Posts(thread, true)
        // A thread shown as closed gets no reply box, only the Reopen button.
        if (!showClosed) {
            // Only store and thread key the cache.
            val onSend: suspend (String, String) -> Boolean = remember(store, thread) { { text, _ -> sendHousingReply(store, thread, text, onChanged) } }
            WriteBox("Reply", "Reply", onSend = onSend, store = store)
        }
        val label = if (showClosed) "Reopen" else "Close"
        // showClosed is a key, so a new callback is built whenever the button's action flips.
        val onToggle: () -> Unit = remember(store, thread, showClosed) {
            { store.launch { toggleThread(store, thread, showClosed, onChanged) } }
        }
        OutlinePillButton(label, onToggle)
    }
}
