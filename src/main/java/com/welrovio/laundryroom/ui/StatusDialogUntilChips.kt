/*
 * Draws four fixed end-time chips inside the caller's FlowRow scope, each writing its code into
 * the shared until state. The codes match the cases the Confirm button turns into epoch seconds.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember

/**
 * Until/ends-when chips for StatusDialog.
 */
internal class StatusDialogUntilChips(
    private val until: MutableState<String>,
) {

    @Composable
    fun invoke(scope: FlowRowScope) {
        with(scope) {
            // Pairs of stored code and shown label; the empty code is a valid choice for which
            // Confirm sends no until at all.
            listOf(
                "today" to "End of today",
                "1h" to "An hour",
                "3h" to "3 hours",
                "" to "I change it",
            ).forEach { (value, lbl) ->
                key(value) {
                    // Exactly one chip is selected when until holds one of these codes, and none
                    // for any other value.
                    val selected = until.value == value
                    val onClick: () -> Unit = remember(value) {
                        { until.value = value }
                    }
                    SmallChip(
                        label = lbl,
                        selected = selected,
                        onClick = onClick,
                    )
                }
            }
        }
    }
}
