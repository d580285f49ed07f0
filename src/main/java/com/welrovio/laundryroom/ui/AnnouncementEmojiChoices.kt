/*
 * Renders one clickable rounded tile per emoji in Texts.TAG_EMOJIS and writes the picked emoji
 * into the shared custom-tag state. Tapping a tile calls appendEmoji, which reads the current
 * custom value, keeps the second part of its split, and joins that part with the new emoji.
 * Anything that reads the custom state picks up the change when it recomposes.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.Texts

internal class AnnouncementEmojiChoices(
    private val colors: LaundryColors,
    private val custom: MutableState<String>,
) {
    /**
     * Each tile's click lambda is remembered with its emoji as the key, so a tile keeps the same
     * lambda across recompositions until its emoji changes.
     */
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // Emoji for the custom tag: replaces its leading emoji and keeps
        // the name (or starts a fresh custom tag with it).
        Texts.TAG_EMOJIS.forEach { emoji ->
            Box(
                Modifier.size(42.dp).clip(RoundedCornerShape(10.dp))
                    .background(colors.steel.copy(alpha = 0.14f))
                    .clickable(
                        onClickLabel = "Use $emoji",
                        role = Role.Button,
                        onClick = remember(emoji) { { appendEmoji(emoji, custom) } },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(emoji, fontSize = 20.sp)
            }
        }
    }

    private fun appendEmoji(emoji: String, custom: MutableState<String>) {
        // Only the name part is kept, so the emoji split off from the current value is dropped
        // rather than piled up.
        val name = Texts.splitTag(custom.value).second
        val emojiTag = Texts.joinTag(emoji, name)
        // If joinTag returns an empty string, the state falls back to the emoji plus a trailing
        // space, so a tap never leaves the custom value empty.
        custom.value = emojiTag.ifEmpty { "$emoji " }
    }
}
