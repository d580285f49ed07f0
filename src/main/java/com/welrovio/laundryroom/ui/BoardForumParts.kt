/*
 * Private building blocks for a community board screen in Compose: label lists for topics and
 * tabs, an enum naming four modal kinds, a shadowed card container, a bordered square icon button,
 * an avatar colour lookup and a timestamp parser. The composables read all their colours and
 * shapes from the shared Laundry theme object. They hold no state, so callers supply content,
 * click handlers and kind codes.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.R
import com.welrovio.laundryroom.data.BoardReply

/**
 * Topic choices a post can be tagged with; the last entry is the catch-all.
 */
private val TopicValues = listOf("Machine issue", "Snacks for sale", "Game night", "Maintenance", "Lost & found", "General")
// Forum picker tabs.
private val ForumTabs = listOf("All", "General", "Maintenance", "Lost & found")
// The two screen tabs: Forums (the forum list) and This post (the open thread).
private val BoardTabLabels = listOf("Forums", "This post")

/**
 * Which of the four overlay dialogs is open.
 */
private enum class Modal { COMPOSE, ANON, EDIT, STICKERS }

// A single floating card.
@Composable
private fun Card(modifier: Modifier = Modifier, padding: Dp = 16.dp, content: @Composable ColumnScope.() -> Unit) {
    // Padding comes after background in the chain, so the content is inset inside the pane colour
    // rather than the pane being shrunk.
    Column(
        modifier
            .shadow(elevation = 24.dp, shape = Laundry.shapes.card, ambientColor = Color(0xFF000000), spotColor = Color(0xFF000000))
            .background(Laundry.colors.pane, Laundry.shapes.card)
            .padding(padding),
        content = content,
    )
}

// Small bordered rounded-square icon button.
@Composable
private fun SquareBtn(icon: ImageVector, desc: String, color: Color, onClick: () -> Unit) {
    // The 40dp touch target wraps a 36dp visual box, leaving a 2dp margin on each side.
    IconButton(onClick, Modifier.size(40.dp)) {
        Box(
            Modifier.size(36.dp).clip(Laundry.shapes.md).border(1.dp, Laundry.colors.grey250, Laundry.shapes.md),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, desc, tint = color, modifier = Modifier.size(18.dp)) }
    }
}
/**
 * Returns an (accent, foreground) pair; the second colour is pane in every branch, and an unknown
 * kind such as "xx" falls through to purple.
 */
@Composable
private fun avStyle(kind: String): Pair<Color, Color> {
    val c = Laundry.colors
    return when (kind) {
        "go" -> c.blue to c.pane
        "dr" -> c.yellow to c.pane
        "ft" -> c.green to c.pane
        "ye" -> c.yellow to c.pane
        "bl" -> c.grey500 to c.pane
        "me" -> c.red to c.pane
        else -> c.purple to c.pane
    }
}
/**
 * Any string that Instant.parse rejects, including an empty one, yields 0L, so it reads as the
 * epoch instead of throwing.
 */
private fun isoToEpoch(iso: String): Long = runCatching { java.time.Instant.parse(iso).toEpochMilli() }.getOrElse { 0L }
