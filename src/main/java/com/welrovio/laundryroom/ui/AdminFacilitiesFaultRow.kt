/*
 * Draws the fault-link controls for one facility item inside a flow row. An "Open" button appears
 * only when faultUrl is set. A second button writes the item into the shared editingFault state
 * and is disabled while store.isBusy is true.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.UriHandler
import com.welrovio.laundryroom.data.AdminFacilities
import com.welrovio.laundryroom.store.AppStore

private class AdminFacilitiesFaultRow(
    private val item: AdminFacilities.Item,
    private val store: AppStore,
    private val uri: UriHandler,
    private val editingFault: MutableState<AdminFacilities.Item?>,
) {
    @Composable
    private fun FlowRowScope.FaultRow() {
        item.faultUrl?.let { url ->
            val openFault = remember(this, uri, url) { { openFaultUrl(uri, url) } }
            OutlinePillButton("Open", openFault)
        }
        // For example, an item with a null faultUrl shows "Scan QR code", while one with a link
        // shows "Open" plus "Change".
        val faultLabel = if (item.faultUrl != null) "Change" else "Scan QR code"
        val fault = remember(item) { { editingFault.value = item } }
        PillButton(faultLabel, fault, enabled = !store.isBusy)
    }

    // A link that cannot be opened is silently ignored.
    private fun openFaultUrl(uri: UriHandler, url: String) {
        runCatching { uri.openUri(url) }
    }
}
