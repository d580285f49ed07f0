/*
 * Draws one full-width red clickable line whose label and click action depend on state.isDemo. In
 * a demo session the click calls logOutAction inside store.launch. Otherwise it only sets the
 * shared confirmLogOut flag and starts no log-out itself.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.store.AppStore

/**
 * The caller owns confirmLogOut; this class only sets it to true, never back to false.
 */
internal class LogOutContent(
    private val state: LaundryState,
    private val colors: LaundryColors,
    private val store: AppStore,
    private val confirmLogOut: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // A demo session leaves right away; a real account asks for confirmation first.
        if (state.isDemo) {
            Text(
                "Exit demo",
                Modifier.fillMaxWidth().clickable { store.launch { logOutAction(store) } }
                    .padding(vertical = 4.dp),
                colors.red,
                16.sp,
            )
        } else {
            // Padding follows clickable, so the 4 dp vertical margin lies inside the touch area.
            Text(
                "Log out on this phone",
                Modifier.fillMaxWidth().clickable { confirmLogOut.value = true }
                    .padding(vertical = 4.dp),
                colors.red,
                16.sp,
            )
        }
    }
}
