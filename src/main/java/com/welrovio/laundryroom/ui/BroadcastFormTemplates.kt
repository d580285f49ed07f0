/*
 * Shows one selectable chip per template on the safety card. Picking a chip stores its key in
 * template and overwrites title, replacing anything already typed.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.welrovio.laundryroom.data.SafetyCard

@Composable
fun FlowRowScope.BroadcastFormTemplates(
    card: SafetyCard,
    template: MutableState<String?>,
    title: MutableState<String>
) {
    // A chip counts as selected when template.value equals its key, so with a null template none
    // is selected.
    card.templates.forEach { choice ->
        SafetyChip(
            label = "${choice.emoji} ${choice.label}",
            selected = template.value == choice.key,
            onClick = {
                template.value = choice.key
                title.value = choice.title
            }
        )
    }
}
