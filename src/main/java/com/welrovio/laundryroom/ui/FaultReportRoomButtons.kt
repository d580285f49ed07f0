/*
 * Renders the room-level fault buttons. When a room URL exists it shows Report, Scan again and
 * Remove. Without one it shows only a Scan QR code button, which is disabled while the store is
 * busy.
 */
package com.welrovio.laundryroom.ui

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.welrovio.laundryroom.data.FaultReport
import com.welrovio.laundryroom.store.AppStore

internal class FaultReportRoomButtons(
    private val report: FaultReport,
    private val uri: UriHandler,
    private val store: AppStore,
    private val context: Context,
    private val confirmRemove: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        report.room?.let { room ->
            PillButton("Report",
                onClick = { openFaultReportUrl(uri, room) })
            // Unlike the first-scan button, Scan again is not disabled while store.isBusy is true.
            TextButton(
                onClick = { scanRoom(store, context) },
                content = { Text("Scan again") },
            )
            // This only sets confirmRemove; the room is not cleared here.
            TextButton(
                onClick = { confirmRemove.value = true },
                content = { Text("Remove") },
            )
        } ?: PillButton(
            "Scan QR code",
            onClick = { scanRoom(store, context) },
            enabled = !store.isBusy
        )
    }
}
