/*
 * Shows one selectable chip per template on the safety card, marked selected when templateState
 * holds that template's key.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.welrovio.laundryroom.data.SafetyCard

// One chip per broadcast template; picking a template also fills in its title.
@Composable
fun androidx.compose.foundation.layout.FlowRowScope.BroadcastFormTemplateChips(
    card: SafetyCard,
    templateState: MutableState<String>,
    titleState: MutableState<String>,
) {
    // Picking a template overwrites titleState, so any title typed earlier is replaced.
    card.templates.forEach { tmpl ->
        SafetyChip(
            label = "${tmpl.emoji} ${tmpl.label}",
            selected = templateState.value == tmpl.key,
            onClick = { templateState.value = tmpl.key; titleState.value = tmpl.title },
        )
    }
}
