/*
 * Draws one chip per preset, labelled with its emoji then its label; tapping a chip writes its key
 * into kind, which marks it selected.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import com.welrovio.laundryroom.data.ProfileInfo

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.StatusPresetChips(
    presets: List<ProfileInfo.Preset>,
    kind: MutableState<String>,
) {
    presets.forEach { p ->
        key(p.key) {
            val label = "${p.emoji} ${p.label}"
            SmallChip(
                text = label,
                selected = p.key == kind.value,
                onClick = { kind.value = p.key },
            )
        }
    }
}
