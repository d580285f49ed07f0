/*
 * Labels a place's link button Change when the place already has a fault-report URL, and Add link
 * when it has none.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.welrovio.laundryroom.data.FaultReport

internal class FaultReportPlaceButtonText(
    private val place: FaultReport.Place,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (place.url != null) "Change" else "Add link")
    }
}
