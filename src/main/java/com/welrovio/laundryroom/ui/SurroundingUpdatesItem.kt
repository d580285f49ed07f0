/*
 * Renders a small column with a freshness line built from whichever transit, alerts and bikes
 * timestamps exist, followed by the data's attribution text when present. Both lines share the
 * same 11sp, 80%-alpha secondary color.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.Surrounding

/** The "Updated: …" freshness line + attribution. */
@Composable
internal fun LazyItemScope.SurroundingUpdatesItem(
    transit: Surrounding.Transit?,
    alerts: Surrounding.Alerts?,
    bikes: Surrounding.Bikes?,
    colors: LaundryColors,
    data: Surrounding,
) {
    // Order is fixed as buses, notices, bikes; a null section or null timestamp drops that entry,
    // so transit and bikes alone yield "Updated: buses X, bikes Y."
    val updated =
        listOfNotNull(
            transit?.updated?.let { "buses $it" },
            alerts?.updated?.let { "notices $it" },
            bikes?.updated?.let { "bikes $it" },
        )
    Column(
        modifier = Modifier.padding(top = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With no timestamps at all the line is left out rather than shown empty.
        if (updated.isNotEmpty()) {
            Text(
                "Updated: ${updated.joinToString(", ")}.",
                fontSize = 11.sp,
                color = colors.secondary.copy(alpha = 0.8f),
            )
        }
        data.attribution?.let {
            Text(
                it,
                fontSize = 11.sp,
                color = colors.secondary.copy(alpha = 0.8f),
            )
        }
    }
}
