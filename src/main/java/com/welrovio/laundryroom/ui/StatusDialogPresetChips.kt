/*
 * Draws one chip per preset inside the caller's FlowRow scope. A chip shows as selected when its
 * key equals the shared kind state, and tapping it writes that key, which the Confirm button later
 * sends as kind.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import com.welrovio.laundryroom.data.ProfileInfo

/**
 * Preset chips (kind picker) for StatusDialog.
 */
internal class StatusDialogPresetChips(
    private val presets: List<ProfileInfo.Preset>,
    private val kind: MutableState<String>,
) {

    @Composable
    fun invoke(scope: FlowRowScope) {
        with(scope) {
            presets.forEach { p ->
                key(p.key) {
                    val label = "${p.emoji} ${p.label}"
                    val selected = p.key == kind.value
                    // Keyed on the preset so each chip keeps one click lambda across
                    // recompositions and gets a new one only when its preset changes.
                    val onClick: () -> Unit = remember(p) {
                        { kind.value = p.key }
                    }
                    SmallChip(
                        label = label,
                        selected = selected,
                        onClick = onClick,
                    )
                }
            }
        }
    }
}
