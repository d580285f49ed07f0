package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.HmsgThread
import com.welrovio.laundryroom.store.AppStore

import kotlin.collections.listOfNotNull

@Composable
internal fun HousingMessagesContent(
    thread: HmsgThread,
    colors: LaundryColors,
    store: AppStore,
    showClosed: MutableState<Boolean>,
    reload: MutableState<Int>,
): @Composable ColumnScope.() -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RawText(thread.subject, Modifier.weight(1f), colors.ink, 16.sp, FontWeight.SemiBold)
            if (thread.waiting) Tag("Waiting", colors.red)
        }
        // Null parts are dropped before joining, so no empty segment or doubled " · " appears; if
        // all three are null the line is empty.
        val meta = listOfNotNull(thread.resident, thread.room, thread.floor).joinToString(" · ")
        RawText(meta, color = colors.secondary, size = 13.sp)
        Posts(thread, true)
        // The reply box is offered only while showClosed is false.
        if (!showClosed.value) {
            // Only store and thread key the cache; reload goes in as the state holder, not its
            // current value.
            val onSend = remember(store, thread) { sendReplyAction(store, thread, reload) }
            WriteBox("Reply", "Reply", onSend = onSend, store = store)
        }
        val label = if (showClosed.value) "Reopen" else "Close"
        // Same keys as the reply action; showClosed and reload are passed as state holders rather
        // than values.
        val onToggle = remember(store, thread) {
            { store.launch(toggleThreadAction(store, thread, showClosed, reload)) }
        }
        OutlinePillButton(label, onToggle)
    }
}
