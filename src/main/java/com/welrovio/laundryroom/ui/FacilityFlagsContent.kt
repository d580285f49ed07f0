/*
 * Shows clickable facility flags for life hacks and open incidents, each only when its count is
 * above zero. Tapping the hacks flag opens the facility's hacks page. Tapping the incidents flag
 * switches to the floor tab and its incidents page by assigning the store's navigation fields.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.FacilityInfo
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.AppTab
import com.welrovio.laundryroom.store.FacilityPage
import com.welrovio.laundryroom.store.FloorPage

class FacilityFlagsContent(
    private val p: FacilityInfo,
    private val c: LaundryColors,
    private val store: AppStore
) {
    @Composable
    fun invoke(scope: FlowRowScope) {
        if (p.hacks > 0) {
            // The plural suffix comes from the count, so 1 gives "1 life hack" and 3 gives "3 life
            // hacks".
            Text(
                "💡 ${p.hacks} life hack${if (p.hacks == 1) "" else "s"}",
                color = c.blue,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable(role = Role.Button) {
                    store.facilityPage = FacilityPage.Hacks(p.id)
                },
            )
        }
        if (p.openIncidents > 0) {
            Text(
                "🚩 ${p.openIncidents} open incident${if (p.openIncidents == 1) "" else "s"}",
                color = c.blue,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable(role = Role.Button) {
                    // The tab and the floor page are set together, so the click reaches the
                    // incidents list from any tab.
                    store.tab = AppTab.Floor
                    store.floorPage = FloorPage.Incidents
                },
            )
        }
    }
}
