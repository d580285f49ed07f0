/*
 * Lays out member tiles as a grid over the `shown` list, with four tiles per row when the
 * surrounding box is at least 600dp wide and two otherwise. Each tile gets callbacks that write
 * into Compose state the caller owns. Selection toggles a user's id in `selected`, while the
 * guest, room and detail actions each store the tapped user in `guestFor`, `roomFor` or `details`.
 * The class reads `selecting` only to pass it down to each tile.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welrovio.laundryroom.data.AdminUser
import com.welrovio.laundryroom.store.AppStore

internal class MembersPaneBoxContent(
    private val shown: List<AdminUser>,
    private val store: AppStore,
    private val selected: SnapshotStateList<String>,
    private val onConfirm: (AdminConfirm) -> Unit,
    private val selecting: MutableState<Boolean>,
    private val guestFor: MutableState<List<AdminUser>?>,
    private val roomFor: MutableState<AdminUser?>,
    private val details: MutableState<AdminUser?>
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // `maxWidth` comes from `BoxWithConstraintsScope`, so `Content` can only be called inside
        // a `BoxWithConstraints`. For example, a width of 599dp gives 2 tiles per row and 600dp
        // gives 4.
        val wide = maxWidth >= 600.dp
        val perRow = if (wide) 4 else 2
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // `chunked` splits the list into rows of `perRow` users. For example, 5 users at 2 per
            // row give rows of 2, 2 and 1, and the last row gets one `Spacer`. An empty `shown`
            // list draws no rows.
            shown.chunked(perRow).forEach { rowUsers ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Toggling adds the id when it is absent and removes it when present, so each
                    // tap flips the selection. A guest action always wraps the single user in a
                    // one-element list.
                    rowUsers.forEach { user ->
                        UserTile(
                            store = store,
                            user = user,
                            modifier = Modifier.weight(1f),
                            selecting = selecting.value,
                            isSelected = selected.contains(user.id),
                            onToggle = {
                                if (selected.contains(user.id)) selected.remove(user.id) else selected.add(user.id)
                            },
                            onConfirm = onConfirm,
                            onGuest = { guestFor.value = listOf(user) },
                            onRoom = { roomFor.value = user },
                            onOpenDetail = { details.value = user }
                        )
                    }
                    // Pad a short last row so the tiles keep equal widths.
                    repeat(perRow - rowUsers.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
