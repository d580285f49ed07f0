/*
 * Offers "No tag", each fixed option and "Custom…" as chips that all write one tag state. Each
 * chip is selected when the tag equals its own value.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AnnouncementTagChoices(
    private val tags: List<String>,
    private val tag: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        TagChoice(
            "No tag",
            tag.value.isEmpty(),
            remember { { tag.value = "" } },
        )

        // The lambdas are keyed on each option. If the list holds the same option twice, both
        // chips show as selected together.
        tags.forEach { option ->
            TagChoice(
                option,
                tag.value == option,
                remember(option) { { tag.value = option } },
            )
        }

        // "\u0000custom" marks that a custom tag is being typed
        val isCustom = tag.value == "\u0000custom"
        // The marker is stored instead of any typed text, so "Custom…" stays selected only while
        // the tag holds exactly that marker.
        TagChoice(
            "Custom…",
            isCustom,
            remember { { tag.value = "\u0000custom" } },
        )
    }
}
