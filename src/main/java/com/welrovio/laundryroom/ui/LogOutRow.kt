package com.welrovio.laundryroom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.store.AppStore

/**
 * Exit the demo, or ask to confirm logging out of this phone.
 */
@Composable
internal fun LogOutRow(
    state: LaundryState,
    colors: LaundryColors,
    store: AppStore,
    confirmLogOut: MutableState<Boolean>,
) {
    // In demo mode, exiting the demo logs out right away.
    if (state.isDemo) {
        // Remembered per store, so the same click lambda is reused across recompositions. Here
        // logging out starts at once, with no confirmation.
        val exitDemo: () -> Unit = remember(store) { { store.launch { store.logOut() } } }
        Text(
            "Exit demo",
            Modifier.fillMaxWidth().clickable(onClick = exitDemo).padding(vertical = 4.dp),
            color = colors.red, fontSize = 16.sp,
        )
    } else {
        // Ask for confirmation before logging out.
        val logOut = remember { { confirmLogOut.value = true } }
        // The remember has no key, so the lambda keeps the confirmLogOut from first composition. A
        // different state object passed later would not be set.
        Text(
            "Log out on this phone",
            Modifier.fillMaxWidth().clickable(onClick = logOut).padding(vertical = 4.dp),
            color = colors.red, fontSize = 16.sp,
        )
    }
}
