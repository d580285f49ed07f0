package com.welrovio.laundryroom.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.LocalContext

import com.welrovio.laundryroom.data.StaffHome
import com.welrovio.laundryroom.store.AppStore

/**
 * Invites an account: its kind, name and (for residents and RAs) floor and room, or a staffer's
 * permissions. Create asks the server for the invite link, which the dialog then offers to open,
 * copy or share; [onDone] closes it.
 */
@Composable
internal fun InviteDialog(store: AppStore, home: StaffHome, accounts: StaffHome.Accounts, onDone: () -> Unit) {
    val colors = Laundry.colors
    val perms = remember { mutableStateListOf<String>() }
    val link = remember { mutableStateOf<String?>(null) }
    val kind = remember { mutableStateOf("") }
    val kindOpen = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val floor = remember { mutableStateOf("") }
    val floorOpen = remember { mutableStateOf(false) }
    val room = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text("Invite an account") },
        text = {
            HousingInviteDialogContent(
                colors, accounts, home, perms, link, LocalContext.current, store, kind, kindOpen, name, floor, floorOpen, room,
            )
        },
        confirmButton = { InviteDialogContent(accounts, perms, home, store, onDone, link, kind, name, floor, room, colors) },
        dismissButton = { if (link.value == null) TextButton(onClick = onDone) { InviteCancelLabel(colors) } },
    )
}

/** The kinds of account on offer; picking one closes the menu. */
@Composable
internal fun ColumnScope.InviteDialogKindMenu(accounts: StaffHome.Accounts, open: MutableState<Boolean>, kind: MutableState<String>) {
    accounts.kinds.forEach { (key, label) ->
        DropdownMenuItem(text = { Text(label) }, onClick = { kind.value = key; open.value = false })
    }
}

/** The building's floors; picking one closes the menu. */
@Composable
internal fun ColumnScope.InviteDialogFloorMenu(home: StaffHome, open: MutableState<Boolean>, floor: MutableState<String>) {
    home.floors.forEach { f ->
        DropdownMenuItem(text = { Text(f.label) }, onClick = { floor.value = f.code; open.value = false })
    }
}

/**
 * Asks the server for an invite from the form; the link it answers with goes into [link]. A
 * resident or RA goes to the picked floor, or the only one there is; a staffer gets the
 * permissions ticked that the accounts block offers.
 */
internal fun createInvite(
    accounts: StaffHome.Accounts?,
    perms: List<String>,
    home: StaffHome,
    store: AppStore,
    kind: MutableState<String>,
    name: MutableState<String>,
    floor: MutableState<String>,
    room: MutableState<String>,
    link: MutableState<String?>,
) {
    val body = mutableMapOf<String, Any?>("kind" to kind.value, "name" to name.value.trim())
    if (kind.value == "resident" || kind.value == "ra") {
        (floor.value.ifEmpty { null } ?: home.floors.singleOrNull()?.code)?.let { body["floor"] = it }
    }
    if (kind.value == "resident" && room.value.isNotEmpty()) body["room"] = room.value
    if (kind.value == "staff") body["perms"] = perms.filter { it in accounts?.perms.orEmpty() }
    store.launch {
        val r = store.act("/api/housing/invites", body)
        if (r?.ok == true) link.value = r.raw["link"] as? String
    }
}

/** Opens [url] in the browser; says so when nothing on the phone opens it. */
internal fun openExternalUrl(context: Context, store: AppStore, url: String) {
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        .onFailure { store.show("Could not open the link", true) }
}

/** Puts [text] on the clipboard. */
internal fun copyText(context: Context, store: AppStore, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("Invite link", text))
    store.show("Copied.")
}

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
