/*
 * Renders one place's fault-report actions: a Report button when the place has a URL, and an edit
 * button when the report allows facility changes.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.welrovio.laundryroom.data.FaultReport

internal class FaultReportPlaceButtons(
    private val place: FaultReport.Place,
    private val report: FaultReport,
    private val uri: UriHandler,
    private val editing: MutableState<FaultReport.Place?>,
) {
    @Composable
    operator fun invoke() {
        place.url?.let { url ->
            PillButton("Report",
                onClick = { openFaultReportUrl(uri, url) })
        }
        if (report.canSetFacilities) {
            // Clicking stores this place in editing; the button's label comes from
            // FaultReportPlaceButtonText, which also depends on whether the place has a URL.
            TextButton(
                onClick = { editing.value = place },
                content = { FaultReportPlaceButtonText(place).invoke(this) },
            )
        }
    }
}
