/*
 * Shows one message thread: a header row with the subject and at most one status tag, then its
 * posts, then a reply box. Replies go through sendThreadReply, and onChanged is handed to it.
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

@Composable
internal fun ThreadPreviewContent(thread: HmsgThread, store: AppStore, colors: LaundryColors, onChanged: () -> Unit) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight of 1f gives the subject all the width the tag leaves free, so the tag
                // sits at the right edge.
                RawText(
                    text = thread.subject,
                    modifier = Modifier.weight(1f),
                    color = colors.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // A closed thread shows only "Closed", even with unread posts; an open one is
                // tagged only when unread is above zero.
                if (thread.closed) {
                    Tag(text = "Closed", color = colors.secondary)
                } else {
                    if (thread.unread > 0) {
                        Tag(text = "New answer", color = colors.blue)
                    }
                }
            }
            Posts(thread, residentView = false)
            // Only the button label changes for closed threads; the send path stays the same.
            val string = if (thread.closed) "Write again" else "Send"
            // Recreated only when the store or the thread changes
            val function: suspend (String, String) -> Boolean = remember(store, thread) {
                { text, _ -> sendThreadReply(store, thread, text, onChanged) }
            }
            // The lambda drops WriteBox's second string argument and sends only the text.
            WriteBox(label = "Write back", button = string, onSend = function, store = store)
        }
}
