/*
 * Renders the admin list of hidden moderation items, one block per entry in data.hidden, or a
 * single notice when that list is empty. Each block shows the item's text, a metadata line and two
 * buttons. "Put it back" sends a restore request through the store, while "Remove" only writes the
 * item into the caller-owned removing state. Both buttons are disabled while store.isBusy is true.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.ModerationOverview
import com.welrovio.laundryroom.store.AppStore

@Composable
internal fun ColumnScope.AdminModerationSection(
    data: ModerationOverview,
    colors: LaundryColors,
    store: AppStore,
    removing: MutableState<ModerationOverview.Hidden?>,
) {
    if (data.hidden.isEmpty()) Text("Nothing is hidden.", color = colors.secondary, fontSize = 15.sp)
    // Keying on kind plus id keeps each block's composition state attached to its item when the
    // list changes, so two entries sharing both values would collide.
    data.hidden.forEach { item ->
        key("${item.kind}:${item.id}") {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                RawText(
                    item.text,
                    color = colors.ink,
                    fontSize = 15.sp,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
                // The kind's first letter is capitalised and a report count is added only when
                // positive: kind "post" with 1 report ends in "· 1 report", with 3 in "· 3
                // reports", and with 0 shows no count.
                val meta =
                    "${item.kind.replaceFirstChar { it.uppercase() }} by ${item.who} · ${item.at}" +
                        if (item.reports > 0) " · ${item.reports} report${if (item.reports == 1) "" else "s"}" else ""
                Text(meta, color = colors.secondary, fontSize = 12.sp)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinePillButton(
                        "Put it back",
                        onClick = {
                            store.launch {
                                // The restore request is a plain map of action, kind and id, run
                                // inside store.launch.
                                store.moderationAct(
                                    mapOf(
                                        "action" to "restore",
                                        "kind" to item.kind,
                                        "id" to item.id,
                                    )
                                )
                            }
                        },
                        enabled = !store.isBusy,
                    )
                    OutlinePillButton(
                        "Remove",
                        onClick = { removing.value = item },
                        enabled = !store.isBusy,
                    )
                }
            }
        }
    }
}
