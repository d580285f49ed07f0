/*
 * Returns a Compose column-content lambda that lists the passkeys in state.me.passkeys and offers
 * their actions. Each row's "Remove" button only records that passkey in the caller-owned toRemove
 * state and deletes nothing itself. "Add a passkey" starts addPasskeyAction through store.launch.
 * Both buttons are disabled while store.isBusy is true.
 */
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
import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.data.PasskeyInfo
import com.welrovio.laundryroom.data.Texts
import com.welrovio.laundryroom.store.AppStore

/**
 * The content of the passkeys section on the "You" screen: an empty-state line when there are no
 * passkeys, a row per passkey (the [PasskeyIcon], a label/details column and a "Remove" button
 * that marks the passkey for removal), and an "Add a passkey" button when passkeys are available.
 */
internal fun PasskeyColumnContent(
    state: LaundryState,
    colors: LaundryColors,
    store: AppStore,
    toRemove: MutableState<PasskeyInfo?>,
): @Composable ColumnScope.() -> Unit = {
    if (state.me.passkeys.isEmpty()) {
        // This shows only when the list is empty, and the loop below then draws no rows, though
        // the add button can still appear.
        Text(text = "No passkeys yet.", color = colors.secondary, fontSize = 15.sp)
    }
    run {
        for (info in state.me.passkeys) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                PasskeyIcon()
                // The 1f weight gives the label column all width left over by the icon and button,
                // which keeps each Remove button at the row's end.
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text(
                        text = info.label,
                        color = colors.ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = Texts.passkeyLine(info),
                        color = colors.secondary,
                        fontSize = 13.sp
                    )
                }
                // Keyed on info, so each row keeps its click lambda until that passkey changes;
                // the click just sets toRemove.
                OutlinePillButton(
                    text = "Remove",
                    onClick = remember(info,
                        {
                            { toRemove.value = info }
                        }),
                    enabled = !store.isBusy,
                    color = colors.red
                )
            }
        }
    }
    if (store.passkeysAvailable) {
        // Appears only when store.passkeysAvailable is true; the remembered lambda is rebuilt only
        // for a different store.
        OutlinePillButton(
            text = "Add a passkey",
            onClick = remember(store,
                {
                    { store.launch { addPasskeyAction(store) } }
                }),
            enabled = !store.isBusy
        )
    }
}
