/*
 * Builds the admin part of the You screen's settings: a tappable row that hands control to the
 * caller through onOpenAdmin, and a toggle bound to the store's admin-tab setting. The composable
 * keeps no state of its own; the toggle reads store.showAdminTab on each recomposition and writes
 * back through store.changeShowAdminTab.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.store.AppStore

// Section body: link to the admin panel plus the toggle for the admin tab.
@Composable
internal fun ColumnScope.AdminPanelSection(
    onOpenAdmin: () -> Unit,
    c: LaundryColors,
    store: AppStore
) {
    // The clickable modifier comes before padding, so the padding is part of the tap target and
    // the whole width of the row opens the admin panel.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpenAdmin)
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Build, null, Modifier.size(22.dp), tint = c.blue)
        // Weight 1f gives the label all the width left after the two icons, which pushes the arrow
        // to the far end.
        Text(
            "Open admin panel",
            modifier = Modifier.weight(1f),
            color = c.ink,
            fontSize = 16.sp
        )
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            null,
            tint = c.secondary
        )
    }
    HorizontalDivider(color = c.steel.copy(alpha = 0.4f))
    ToggleRow(
        "Show Admin in the tab bar",
        null,
        store.showAdminTab,
        { store.changeShowAdminTab(it) }
    )
}
