package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.util.Locale

/** Pick the month of the given year the bill is for; tapping the chosen month clears it. */
@Composable
internal fun FlowRowScope.HousingYearMonthPills(
    year: MutableState<Int>,
    month: MutableState<String>,
    whenChoice: MutableState<String>,
    due: MutableState<String>,
) {
    listOf("Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec").forEachIndexed { i, label ->
        val ym = "%d-%02d".format(Locale.US, year.value, i + 1)
        Pill(label, month.value == ym,
            remember(ym) { { month.value = if (month.value == ym) "" else ym; applyDue(month, whenChoice, due) } })
    }
}
