/*
 * Renders the report's contact buttons: a filled Report button for its URL and an outlined Call
 * button for its phone number, each shown only when that value is set.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.UriHandler
import com.welrovio.laundryroom.data.FaultReport

internal class FaultReportUrlButtons(
    private val report: FaultReport,
    private val uri: UriHandler,
) {
    @Composable
    operator fun invoke() {
        report.url?.let { url ->
            PillButton("Report",
                onClick = { openFaultReportUrl(uri, url) })
        }
        // The phone value goes to the same opener as the report URL.
        report.phone?.let { phone ->
            OutlinePillButton("Call",
                onClick = { openFaultReportUrl(uri, phone) })
        }
    }
}
