/*
 * Builds the scrollable body of a facility page as a BoxScope content lambda, reading page data,
 * error text and a reload counter from MutableState holders the caller owns. Loaded page data
 * drives the hours card, equipment cards, flag pills and the report button. Without page data, the
 * error text shows if set, otherwise a loading line. Child callbacks only write to the shared
 * states or call onReport, leaving the caller to react.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.Equipment
import com.welrovio.laundryroom.data.Facility
import com.welrovio.laundryroom.data.FacilityInfo
import com.welrovio.laundryroom.store.AppStore

// Content column for the open facility page: back row, header, hours, equipment, flags,
// and the report button (or a loading/error line if the page didn't load).
internal fun FacilityPageScreenBody(
    onBack: () -> Unit,
    facility: Facility,
    colors: LaundryColors,
    store: AppStore,
    pageState: MutableState<FacilityInfo?>,
    reloadState: MutableState<Int>,
    equipmentState: MutableState<Int?>,
    errorState: MutableState<String?>,
    onReport: (Equipment?) -> Unit,
): @Composable BoxScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(
            horizontal = 16.dp,
        ).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        BackRow("Facilities", onBack)
        // The loaded name wins, but the passed facility's name fills the title while the page is
        // still loading or failed.
        ScreenTitle(pageState.value?.name ?: facility.name)
        val pageInfo = pageState.value
        if (pageInfo != null) {
            val hours = pageInfo.hours
            if (hours != null) {
                // Bumps the counter after an hours change, e.g. 2 becomes 3, so anything reading
                // reloadState sees a new value.
                HoursCard(store, hours, pageInfo.id) { reloadState.value = reloadState.value + 1 }
            }
            if (pageInfo.equipment.isNotEmpty()) {
                for (item in pageInfo.equipment) {
                    // Keying by id keeps each card's composition state tied to its equipment item
                    // if the list reorders or shrinks.
                    key(item.id) {
                        EquipmentCard(item) { equipmentState.value = item.id }
                    }
                }
                // The about text is shown only when there is at least one equipment item.
                if (pageInfo.about.isNotEmpty()) {
                    Text(
                        text = pageInfo.about,
                        color = colors.secondary,
                        fontSize = 13.sp,
                    )
                }
            } else if (pageInfo.hours == null) {
                // Shown only when there is neither equipment nor hours; with hours but no
                // equipment, just the hours card appears.
                Text(
                    text = "Nothing here yet. An admin can add equipment under Admin \u2192 Facilities.",
                    color = colors.secondary,
                    fontSize = 15.sp,
                )
            }
            // With hacks 2 and openIncidents 0, the row appears holding only the amber pill.
            if (pageInfo.hacks > 0 || pageInfo.openIncidents > 0) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    if (pageInfo.hacks > 0) {
                        Pill("${pageInfo.hacks} hacks logged", colors.amber, colors.amber.copy(alpha = 0.14f))
                    }
                    if (pageInfo.openIncidents > 0) {
                        Pill("${pageInfo.openIncidents} open incidents", colors.red, colors.redSoft)
                    }
                }
            }
            // Needs both page permission and a non-observer store; null means the report names no
            // equipment.
            if (pageInfo.canReport && !store.isObserver) {
                OutlinePillButton("Report a problem", { onReport(null) })
            }
        } else if (errorState.value != null) {
            // The error only shows when no page data exists, so a loaded page hides any leftover
            // error.
            Text(
                text = errorState.value ?: "",
                color = colors.red,
                fontSize = 15.sp,
            )
        } else {
            Text(
                text = "Loading\u2026",
                color = colors.secondary,
                fontSize = 15.sp,
            )
        }
    }
}
