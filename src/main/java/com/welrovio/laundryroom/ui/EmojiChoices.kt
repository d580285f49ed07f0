/*
 * Lays out one fixed-size tappable box per entry of Texts.TAG_EMOJIS inside a flow row. The
 * selection lives in the caller's MutableState, so this composable holds no state of its own.
 * Because each box reads emoji.value, a change to that value recomposes the chips and moves the
 * highlight.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.Texts

// Emoji chips for the tag editor: tapping one sets `emoji`; the chosen chip is tinted blue.
@Composable
fun FlowRowScope.EmojiChoices(
    c: LaundryColors,
    emoji: MutableState<String>,
) {
    // Chips appear in the order of Texts.TAG_EMOJIS; if the current value matches none of them, no
    // chip is highlighted.
    Texts.TAG_EMOJIS.forEach { e ->
        Box(
            if (emoji.value == e) {
                // Both branches use the same 42dp size and 10dp rounded clip, so selecting a chip
                // changes only its background and never the layout.
                Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(c.blue.copy(alpha = 0.16f))
            } else {
                Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(c.steel.copy(alpha = 0.14f))
            }.clickable(role = Role.Button, onClickLabel = "Use $e") { emoji.value = e },
            contentAlignment = Alignment.Center,
        ) { Text(e, fontSize = 20.sp) }
    }
}
