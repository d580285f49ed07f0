/*
 * Shows how many members are picked and offers two bulk actions on them, both disabled while the
 * list is empty or the store is busy. Confirm passes a dialog request to the caller and then ends
 * selection mode. Make guests only stores the picked list in guestFor for whoever observes that
 * state.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.AdminUser
import com.welrovio.laundryroom.store.AppStore

/** Summary of the picked members plus the bulk "Confirm" and "Make guests…" actions. */
@Composable
internal fun ColumnScope.MembersPaneActions(
    picked: List<AdminUser>,
    colors: LaundryColors,
    store: AppStore,
    onConfirm: (AdminConfirm) -> Unit,
    selected: SnapshotStateList<String>,
    selecting: MutableState<Boolean>,
    guestFor: MutableState<List<AdminUser>?>,
) {
    // An empty list shows a prompt; otherwise the count, so three members give "3 picked".
    Text(
        if (picked.isEmpty()) "Tap people to pick them."
        else "${picked.size} picked",
        color = colors.ink,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Row(
        modifier = Modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The AdminConfirm, with the member ids under "uids", is built before the selection is
        // cleared. The title uses "person" only for exactly one, so two give "Confirm 2 people on
        // this floor?".
        PillButton(
            text = "Confirm",
            enabled = picked.isNotEmpty() && !store.isBusy,
            onClick = {
                onConfirm(AdminConfirm(
                    title = "Confirm ${picked.size} ${if (picked.size == 1) "person" else "people"} on this floor?",
                    message = "They'll see the floor's posts, events, cleaning team and members.",
                    button = "Confirm",
                    path = "/api/admin/members/floor",
                    body = mapOf("uids" to picked.map { it.id }, "action" to "verify"),
                ))
                selecting.value = false
                selected.clear()
            },
        )
        // Unlike Confirm, this leaves selection mode and the selected ids unchanged.
        OutlinePillButton(
            text = "Make guests…",
            enabled = picked.isNotEmpty() && !store.isBusy,
            onClick = { guestFor.value = picked },
        )
    }
}
