/*
 * Adds permission-gated staff buttons to a column: the notice buttons write an audience key into
 * composing, and the emergency button calls the store instead.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.welrovio.laundryroom.store.AppStore

// What staff home offers, each button gated by its permission flag.
@Composable
internal fun ColumnScope.StaffHomeActions(
    flags: Map<String, Boolean>,
    store: AppStore,
    c: LaundryColors,
    composing: MutableState<String?>,
) {
    // A missing flag counts as off, since only an explicit true shows the button.
    if (flags["notice"] == true) PillButton("📣 Notice to residents", { composing.value = "residents" }, Modifier.fillMaxWidth())
    if (flags["ras"] == true) OutlinePillButton("👥 Notice to RAs", { composing.value = "ras" }, Modifier.fillMaxWidth())
    // Bypasses composing and acts through the store, drawn in red.
    if (flags["urgent"] == true) OutlinePillButton("🚨 Emergency broadcast", { store.openSafety() }, Modifier.fillMaxWidth(), color = c.red)
}
