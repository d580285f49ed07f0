package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// The tag chips: "No tag", one chip per preset, then "Custom…"; tapping a chip sets `tag`.
@Composable
fun FlowRowScope.TagChoices(
    tags: List<String>,
    tag: MutableState<String>,
) {
    TagChoice("No tag", tag.value == "") { tag.value = "" }
    tags.forEach { t ->
        TagChoice(t, tag.value == t) { tag.value = t }
    }
    // The NUL-prefixed marker selects a custom tag, distinct from the empty string meaning no tag.
    TagChoice("Custom…", tag.value == "\u0000custom") { tag.value = "\u0000custom" }
}
