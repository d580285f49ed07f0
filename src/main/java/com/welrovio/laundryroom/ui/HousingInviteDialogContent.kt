/*
 * Renders the body of a housing invite dialog in one of two states, chosen by whether linkState
 * holds a link. With no link it shows a form: an account-kind dropdown, a name field, a floor
 * dropdown for resident or ra kinds, a digits-only room field for residents, and permission
 * toggles for staff. Once linkState is non-null, the form is replaced by the link with Open, Copy
 * and Share actions. Every value the form edits is a MutableState or SnapshotStateList passed in
 * by the caller, so this composable only reads and writes that shared state. Its only local state
 * is the scroll position.
 */
package com.welrovio.laundryroom.ui

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.StaffHome
import com.welrovio.laundryroom.store.AppStore

/**
 * No form state is remembered here, so field values survive recomposition only because the caller
 * owns them. Resetting or reading them for submission happens through the same state objects.
 */
@Composable
fun HousingInviteDialogContent(
    colors: LaundryColors,
    accounts: StaffHome.Accounts,
    home: StaffHome,
    perms: SnapshotStateList<String>,
    linkState: MutableState<String?>,
    context: Context,
    store: AppStore,
    kindState: MutableState<String>,
    kindOpenState: MutableState<Boolean>,
    nameState: MutableState<String>,
    floorState: MutableState<String>,
    floorOpenState: MutableState<Boolean>,
    roomState: MutableState<String>,
) {
    // The state is copied into a local val so that the branch and the click lambdas see one
    // non-null String. A MutableState's value cannot be smart-cast, but a local val can.
    val linkPayload = linkState.value
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (linkPayload != null) {
            // Invite already created: show the link and ways to send it.
            Text(
                "Send them this link",
                color = colors.secondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            RawText(
                linkPayload,
                color = colors.ink,
                fontSize = 13.sp,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinePillButton(
                    "Open",
                    onClick = {
                        openExternalUrl(context, store, linkPayload)
                    },
                )
                OutlinePillButton(
                    "Copy",
                    onClick = {
                        copyText(context, store, linkPayload)
                    },
                )
                OutlinePillButton(
                    "Share",
                    onClick = {
                        val send = Intent(Intent.ACTION_SEND).apply {
                            // The subject and text extras go to whichever app the user picks. The
                            // text/plain type limits the chooser to apps that accept plain text.
                            putExtra(Intent.EXTRA_SUBJECT, "Laundry Room invite")
                            putExtra(
                                Intent.EXTRA_TEXT,
                                "Set up your Laundry Room account here: $linkPayload",
                            )
                            type = "text/plain"
                        }
                        val chooser = Intent.createChooser(send, "Share invite")
                        runCatching {
                            context.startActivity(chooser)
                        }.onFailure {
                            store.show("Could not open the share sheet", true)
                        }
                    },
                )
            }
            // The day count comes from accounts.days, so this note and the one in the form always
            // show the same number.
            Text(
                "It works once, for ${accounts.days} days. Anyone with the link can use it, so send it only to them.",
                color = colors.secondary,
                fontSize = 12.sp,
            )
        } else {
            Text(
                "What kind of account?",
                color = colors.secondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Box {
                // Each entry in kinds is a pair, where first is the code held in kindState and
                // second is the label shown. If kindState matches no code, for example while it is
                // still empty, the button reads "Pick one".
                val kindLabel = accounts.kinds.firstOrNull { kind ->
                    kind.first == kindState.value
                }?.second ?: "Pick one"
                OutlinePillButton(
                    "$kindLabel ▾",
                    onClick = { kindOpenState.value = true },
                )
                DropdownMenu(
                    expanded = kindOpenState.value,
                    onDismissRequest = { kindOpenState.value = false },
                ) {
                    InviteDialogKindMenu(accounts, kindOpenState, kindState)
                }
            }
            Text(
                "They get a link that works once, for ${accounts.days} days, and set their own password.",
                color = colors.secondary,
                fontSize = 12.sp,
            )
            OutlinedTextField(
                value = nameState.value,
                onValueChange = { x -> nameState.value = x.take(40) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Name") },
                singleLine = true,
            )
            Text(
                "The name others will see. They can't change it on the invite page.",
                color = colors.secondary,
                fontSize = 12.sp,
            )
            // The floor picker appears only for resident and ra kinds when the home has more than
            // one floor. Otherwise floorState is left as the caller set it.
            if ((kindState.value == "resident" || kindState.value == "ra") &&
                home.floors.size > 1
            ) {
                Box {
                    // The label is found by matching floor.code to floorState. An unmatched or
                    // unset code shows "Which floor?".
                    val floorLabel = home.floors.firstOrNull { floor ->
                        floor.code == floorState.value
                    }?.label ?: "Which floor?"
                    OutlinePillButton(
                        "$floorLabel ▾",
                        onClick = { floorOpenState.value = true },
                    )
                    DropdownMenu(
                        expanded = floorOpenState.value,
                        onDismissRequest = { floorOpenState.value = false },
                    ) {
                        InviteDialogFloorMenu(home, floorOpenState, floorState)
                    }
                }
            }
            if (kindState.value == "resident") {
                OutlinedTextField(
                    value = roomState.value,
                    onValueChange = { raw ->
                        val digits = raw.filter { c -> c.isDigit() }.take(5)
                        roomState.value = digits
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Room") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            }
            // The permission toggles show only for staff, but the perms list keeps its contents
            // when the kind changes.
            if (kindState.value == "staff") {
                Text(
                    "What can they do?",
                    color = colors.secondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // key(perm) ties each toggle's composition to its permission string rather than
                // its position in the list.
                accounts.perms.forEach { perm ->
                    key(perm) {
                        // The checked state is recomputed from the shared perms list on each
                        // recomposition, so the list is the single source of truth.
                        val has = perms.contains(perm)
                        ToggleRow(
                            label = home.permLabels[perm] ?: perm,
                            desc = null,
                            checked = has,
                            onCheckedChange = { on ->
                                if (on) perms.add(perm) else perms.remove(perm)
                            },
                        )
                    }
                }
                Text(
                    "They always see what floors open to Housing.",
                    color = colors.secondary,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
