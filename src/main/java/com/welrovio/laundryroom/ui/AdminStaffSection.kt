package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.welrovio.laundryroom.store.AppStore

// Links to the admin sub-pages: Moderation only while the message board is on,
// Roles only when the current admin has a rank.
@Composable
internal fun ColumnScope.AdminStaffSection(
    store: AppStore,
    subPage: MutableState<String>,
) {
    val s = store.state
    // A null state hides both links. Roles can still appear with the board off.
    if (s != null && s.messageBoardOn) {
        // Keyed on subPage, so the click lambda is rebuilt only when a different state holder is
        // passed in.
        val onModeration = remember(subPage) { { subPage.value = "moderation" } }
        PersonChoice("Moderation", onModeration)
    }
    if (s?.admin?.rank != null) {
        val onRoles = remember(subPage) { { subPage.value = "roles" } }
        PersonChoice("Roles", onRoles)
    }
}
