package com.welrovio.laundryroom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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

private class AdminPanelRow(
    private val store: AppStore,
    private val colors: LaundryColors,
    private val onOpenAdmin: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // clickable comes before padding, so the vertical padding is part of the tap target too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpenAdmin)
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Both icons pass a null content description because the text label carries the
            // meaning.
            Icon(
                Icons.Filled.Build,
                null,
                tint = colors.blue,
                modifier = Modifier.size(22.dp),
            )
            // weight(1f) takes the spare width, which pushes the arrow to the row's end.
            Text(
                "Open admin panel",
                color = colors.ink,
                fontSize = 16.sp,
                modifier = Modifier.weight(1f),
            )
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = colors.secondary)
        }
        HorizontalDivider(color = colors.steel.copy(alpha = 0.4f))
        // The toggle reads showAdminTab from the store and changes it only through
        // changeShowAdminTab.
        ToggleRow(
            title = "Show Admin in the tab bar",
            isOn = store.showAdminTab,
            onToggle = store::changeShowAdminTab,
        )
    }
}
