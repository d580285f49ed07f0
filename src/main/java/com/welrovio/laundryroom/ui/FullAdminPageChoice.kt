/*
 * Shows one entry that sets the shared subPage state to "web" when tapped, remembering the click
 * lambda per subPage instance.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.FullAdminPageChoice(subPage: MutableState<String>) {
    PersonChoice(
        label = "Full admin page",
        onClick = remember(subPage) { { subPage.value = "web" } },
    )
}
