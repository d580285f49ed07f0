/*
 * Shows two start chips for an announcement. A null startsLocal means "Right away"; any other
 * value selects the second chip, which shows that value.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AnnouncementStartChoices(
    private val startsLocal: MutableState<String?>,
    private val pickStartDay: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        TagChoice(
            "Right away",
            startsLocal.value == null,
            remember { { startsLocal.value = null } },
        )

        // Each 'T' becomes a space, so a stored "xT09:30" is shown as "From x 09:30".
        val startLabel = when (val value = startsLocal.value) {
            null -> "Later…"
            else -> "From ${value.replace('T', ' ')}"
        }
        // This chip only raises pickStartDay. startsLocal has to be written by whatever reacts to
        // that flag.
        TagChoice(
            startLabel,
            startsLocal.value != null,
            remember { { pickStartDay.value = true } },
        )
    }
}
