/*
 * Draws one chip per (value, label) pair in UNTIL_CHOICES and selects the chip whose value matches
 * until. Choosing "date" also raises pickDay, and the date chip then shows the picked day once
 * untilDay is set.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AnnouncementUntilChoices(
    private val until: MutableState<String>,
    private val untilDay: MutableState<String?>,
    private val pickDay: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        UNTIL_CHOICES.forEach { (value, label) ->
            val rowLabel = if (
                value == "date" &&
                until.value == "date" &&
                untilDay.value != null
            ) {
                "Last day ${untilDay.value}"
            } else {
                // The plain label is used whenever another choice is selected, even if untilDay
                // still holds an earlier day.
                label
            }

            TagChoice(
                rowLabel,
                until.value == value,
                remember(value) {
                    {
                        // until is set before pickDay, so the date chip already shows as selected
                        // while the picker is requested. Tapping "date" again raises the picker
                        // again.
                        until.value = value
                        if (value == "date") {
                            pickDay.value = true
                        }
                    }
                },
            )
        }
    }
}
