/*
 * Renders the laundry room page as a column: a header row, then an optional hacks link, then the
 * chosen section filling the rest of the height. All state lives in the AppStore. The segmented
 * filter writes laundrySection, which both picks the body and gates the hacks link. The back link
 * clears facilityPage, which leaves the page, and the hacks link opens the laundry facility's hacks.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.LaundrySection

// --- laundry room (Machines / Book filter) ---------------------

/** Laundry room: a header row with a back link or title and a Machines / Book segmented filter,
 *  an optional hacks link, and the selected section below.
 *
 *  @param nested true when shown inside a facility page: shows a back link instead of the title
 *  and drops the start and top padding of the header row. */
@Composable
fun LaundryRoomScreen(store: AppStore, nested: Boolean = true) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = if (nested) 0.dp else 16.dp, top = if (nested) 0.dp else 10.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (nested) BackRow("Facilities") { store.facilityPage = null }
            else Text("Laundry room", color = Laundry.colors.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // This weighted empty Box takes the free width, pushing the filter to the row's end
            // whether a title or a back link sits at the start.
            Box(Modifier.weight(1f))
            SingleChoiceSegmentedButtonRow {
                SegmentedButton(selected = store.laundrySection == LaundrySection.Machines,
                    onClick = { store.laundrySection = LaundrySection.Machines }, shape = SegmentedButtonDefaults.itemShape(0, 2)) {
                    Text("Machines")
                }
                SegmentedButton(selected = store.laundrySection == LaundrySection.Book,
                    onClick = { store.laundrySection = LaundrySection.Book }, shape = SegmentedButtonDefaults.itemShape(1, 2)) {
                    Text("Book")
                }
            }
        }
        // Hacks link for the laundry facility, shown only in the Machines section.
        store.state?.facilityList?.firstOrNull { it.isLaundry }?.let { f ->
            if (f.hacks > 0 && store.laundrySection == LaundrySection.Machines) {
                // Renders nothing when state is null, no facility has isLaundry, or hacks is 0.
                Text("💡 ${f.hacks} laundry hacks",
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Laundry.colors.blue,
                    modifier = Modifier.padding(horizontal = 20.dp)
                        .clickable(role = Role.Button) { openFacilityHacks(store, f) })
            }
        }
        // weight(1f) gives the section only the height left after the header and the link.
        Box(Modifier.weight(1f)) {
            // This when covers every LaundrySection value, so a new value needs a branch here.
            when (store.laundrySection) {
                LaundrySection.Machines -> MachinesScreen(store)
                LaundrySection.Book -> BookScreen(store)
            }
        }
    }
}
