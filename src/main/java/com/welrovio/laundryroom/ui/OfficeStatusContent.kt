/*
 * Builds the office status block: a title, then either today's hours with an optional tone cap or
 * a one-line hint when hours are not set. The hint depends on whether the viewer can edit.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.StaffHome
import com.welrovio.laundryroom.data.ToneCap
import com.welrovio.laundryroom.data.tr

/** Shows whether the office is open right now, and if the hours have been set yet. */
@Composable
internal fun ColumnScope.OfficeStatusContent(office: StaffHome.Office, colors: LaundryColors) {
    Text("🏢 ${office.name}", color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    if (office.set) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp))
        {
            // No cap is drawn when now is null.
            office.now?.let { ToneCapView(ToneCap(it.tone, it.label)) }
            // The week note is optional, but a missing today falls back to "Closed", so the line
            // always has a Today part. With no week and a null today, it is the translated "Today"
            // followed by the translated "Closed".
            val today = listOfNotNull(office.week?.let(::tr), "${tr("Today")} ${tr(office.today ?: "Closed")}")
                .joinToString(" · ")
            Text(today, color = colors.secondary, fontSize = 13.sp)
        }
    } else {
        Text(if (office.canEdit) "Set the office hours" else "Hours not set yet",
            color = colors.secondary, fontSize = 13.sp)
    }
}
