/*
 * Shows one block per missed alert from the staff home, each with a reason header, a time, a
 * source line and a Seen button; the button posts a seen action through the store's coroutine
 * launcher and then calls the caller's reload callback so the list is rebuilt from fresh data.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.StaffHome
import com.welrovio.laundryroom.data.tr
import com.welrovio.laundryroom.store.AppStore

// The "we could not reach you" alerts. Tapping Seen reports the alert as seen
// and then reloads.
@Composable
fun ColumnScope.MissedAlerts(home: StaffHome, c: LaundryColors, store: AppStore, again: () -> Unit) {
    // Keying each block by alert id ties its remembered callback to that alert, so removing one
    // alert does not hand its state to the next.
    home.missed.forEach { alert ->
        key(alert.id) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(alert.reason.emoji + " " + alert.reason.label, color = c.ink, fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    Text(alert.at, color = c.secondary, fontSize = 12.sp)
                }
                // listOfNotNull drops absent parts, so with no sender and where "Lobby" the line
                // reads "Lobby · " followed by the fixed note.
                val spot = listOfNotNull(alert.fromName, alert.where, tr("They were asked to call Security.")).joinToString(" · ")
                Text(spot, color = c.secondary, fontSize = 13.sp)
                // The callback is rebuilt only when the store or the alert changes.
                val onSeen: () -> Unit = remember(store, alert) {
                    {
                        store.launch {
                            store.act("/api/urgent/answer", mapOf("id" to alert.id, "action" to "seen"))
                            // Reload runs after act returns, so it sees the updated alert list.
                            again()
                        }
                    }
                }
                OutlinePillButton("Seen", onSeen)
            }
        }
    }
}
