package com.welrovio.laundryroom.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.welrovio.laundryroom.data.StaffHome
import com.welrovio.laundryroom.store.AppStore

@Composable
private fun InviteDialogContent(
    accounts: StaffHome.Accounts?,
    perms: SnapshotStateList<String>,
    home: StaffHome,
    store: AppStore,
    onDone: () -> Unit,
    link: MutableState<String?>,
    kind: MutableState<String>,
    name: MutableState<String>,
    floor: MutableState<String>,
    room: MutableState<String>,
    colors: LaundryColors,
) {
    // Offer "Create" until an invite link exists, then "Done"
    if (link.value == null) {
        // Needs a non-empty kind, a name with non-space text, and an idle store. link is handed to
        // createInvite alongside the form fields.
        TextButton(
            onClick = {
                createInvite(accounts, perms, home, store, kind, name, floor, room, link)
            },
            enabled = kind.value.isNotEmpty() && name.value.isNotBlank() && !store.isBusy,
        ) {
            InviteCreateLabel(colors)
        }
    } else {
        // Done only calls onDone and sends nothing further.
        TextButton(onClick = onDone) {
            InviteDoneLabel(colors)
        }
    }
}
