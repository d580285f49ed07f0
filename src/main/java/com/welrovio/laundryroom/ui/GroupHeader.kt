/*
 * Draws a group's title row, then one line listing its members separated by commas. A member gets
 * " · lead" when lead is true, and their owe/owed counts when both are present and add up to more
 * than zero.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.CleaningState

/** A group's name and area, then its members with their lead mark and debts. */
@Composable
internal fun ColumnScope.GroupHeader(g: CleaningState.Group, c: LaundryColors) {
    Row(verticalAlignment = Alignment.Top) {
        // weight(1f) lets the name take the remaining width, which pushes any area text to the
        // row's right edge.
        Text(g.name, Modifier.weight(1f), color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // When area is null, nothing is drawn beside the name.
        g.area?.let {
            Text(it, color = c.secondary, fontSize = 12.sp)
        }
    }

    Text(
        g.members.joinToString(", ") { m ->
            val lead = if (m.lead) " · lead" else ""
            // With owe 0 and owed 0 there is no suffix. With owe 2 and owed 0, "name (owes 2, owed
            // 0)" is shown. If either value is null, there is no suffix.
            val owes = if (m.owe != null && m.owed != null && m.owe + m.owed > 0)
                " (owes ${m.owe}, owed ${m.owed})" else ""
            "${m.name}$lead$owes"
        },
        color = c.secondary,
        fontSize = 13.sp,
        lineHeight = 18.sp
    )
}
