/*
 * Renders a clickable card for a group of inbox notes, titled by note count and previewing the
 * last note's body in up to two lines.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.InboxItem
import com.welrovio.laundryroom.data.NoteGroup

// A tappable glass card that shows a note group's title, a preview of its
// latest body, and an arrow.
@Composable
private fun GroupCard(group: NoteGroup, notes: List<InboxItem>, onClick: () -> Unit) {
    val c = Laundry.colors
    GlassCard(
        modifier = Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick),
        color = c.blue.copy(alpha = 0.10f),
        padding = 20.dp,
    ) {
        // Top alignment keeps both icons level with the title line when the body wraps to a second
        // line.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Icon(Icons.Filled.Notifications, null, tint = c.blue)
            // Weight 1 gives the text all width left by the icons, keeping the arrow at the
            // trailing edge.
            Column(Modifier.weight(1f)) {
                // A single note shows its own title; otherwise the count goes to group.title, so
                // three notes pass 3.
                val title = if (notes.size == 1) notes[0].title else group.title(notes.size)
                Text(title, color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Notes must be non-empty, since last() throws on an empty list.
                Text(notes.last().body, color = c.secondary, fontSize = 13.sp, lineHeight = 17.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = c.secondary)
        }
    }
}
