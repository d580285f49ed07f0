/*
 * Shows admin navigation entries that set the shared subPage state to a named sub-page when
 * tapped. Each entry appears only when the store state enables it.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.welrovio.laundryroom.store.AppStore

@Composable
internal fun ColumnScope.AdminAccessChoices(
    store: AppStore,
    subPage: MutableState<String>,
) {
    // A null state or a null messageBoardOn hides this entry, as false does.
    if (store.state?.messageBoardOn == true) {
        PersonChoice(
            label = "Moderation",
            onClick = remember(subPage) { { subPage.value = "moderation" } },
        )
    }
    // The Roles entry needs a non-null admin with a non-null rank.
    if (store.state?.admin?.rank != null) {
        PersonChoice(
            label = "Roles",
            onClick = remember(subPage) { { subPage.value = "roles" } },
        )
    }
}
