/*
 * Shows the housing number row when one exists, or a notice when it doesn't, then buttons whose
 * clicks only set the caller-owned editingNumber or removingNumber states to true.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.StaffHome
import com.welrovio.laundryroom.data.tr

/** The housing number, with buttons to add, change or remove it. */
@Composable
internal fun ColumnScope.HousingNumberSection(
    number: StaffHome.HousingNumber,
    colors: LaundryColors,
    editingNumber: MutableState<Boolean>,
    removingNumber: MutableState<Boolean>,
) {
    val h = number.row
    if (h != null) {
        // Null phone or hours are dropped before joining, so a row with a phone but no hours shows
        // just the label and phone.
        Text("${tr(h.label)} · ${listOfNotNull(h.phone, h.hours).joinToString(" · ")}",
            color = colors.ink, fontSize = 15.sp)
    } else {
        Text("Not set. Residents only see 112 and Security for now.",
            color = colors.secondary, fontSize = 15.sp)
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinePillButton(if (h == null) "Add the number…" else "Change…", onClick = { editingNumber.value = true })
        // Remove appears only when a number exists.
        if (h != null) OutlinePillButton("Remove", color = colors.red, onClick = { removingNumber.value = true })
    }
}
