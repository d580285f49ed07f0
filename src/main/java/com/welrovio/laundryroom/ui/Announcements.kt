/*
 * Renders a folding list of announcement cards and the card they use. AnnouncementsList keeps a
 * saveable expanded flag that both its toggle and a LaunchedEffect can set. The effect watches the
 * store's pendingAnnouncement, opens the fold when that card sits past it, and then clears the
 * store value. Each AnnouncementCard keeps its own saved flip flag, which chooses between the
 * original text and the translation, and draws the tag, pinned marker, markdown body, metadata
 * line and translation link.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.R
import com.welrovio.laundryroom.data.Announcement
import com.welrovio.laundryroom.store.AppStore

import kotlinx.coroutines.delay

/**
 * Announcements, showing the first [folded] cards with a "Show more" toggle for the rest.
 */
@Composable
fun AnnouncementsList(
    store: AppStore,
    announcements: List<Announcement>,
    modifier: Modifier = Modifier,
    folded: Int = 2
) {
    val c = Laundry.colors
    // Saved across recreation, so an opened fold stays open after rotation.
    var expanded by rememberSaveable { mutableStateOf(false) }

    // A pending announcement opens the fold if its card would be hidden, then is
    // cleared after a second unless another one replaced it meanwhile.
    val pending = store.pendingAnnouncement
    // Keyed on the pending id, so a new value cancels the running effect, including its delay, and
    // starts again.
    LaunchedEffect(pending) {
        pending ?: return@LaunchedEffect
        // An id that is not in the list gives -1, which never opens the fold. With folded = 2,
        // index 3 opens it, while index 1 is already visible.
        val position = announcements.indexOfFirst { it.id == pending }
        if (position >= folded) expanded = true
        delay(1_000)
        if (store.pendingAnnouncement == pending) store.pendingAnnouncement = null
    }

    // take returns the whole list when folded is at least its size.
    val shown = if (expanded) announcements else announcements.take(folded)
    // animateContentSize so the open/close feels like a fold, not a teleport.
    Column(
        modifier.fillMaxWidth().animateContentSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Keying by id ties each card's composition and saved flip state to its announcement
        // rather than its position when the list changes.
        shown.forEach { key(it.id) { AnnouncementCard(it) } }
        if (announcements.size > folded) {
            // The count is only the hidden cards: five announcements with folded = 2 read "Show 3
            // more".
            val label = if (expanded) "Show less" else "Show ${announcements.size - folded} more"
            Text(
                label,
                modifier = Modifier.fillMaxWidth().clip(CircleShape)
                    .clickable(role = Role.Button) { expanded = !expanded }
                    .padding(vertical = 6.dp),
                color = c.orange, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
fun AnnouncementCard(a: Announcement, modifier: Modifier = Modifier) {
    val c = Laundry.colors
    // Keyed by the announcement's id so flipping translations doesn't leak across rows.
    // Flipping inverts whatever the announcement prefers to show.
    var flipped by rememberSaveable(a.id) { mutableStateOf(false) }
    // Translated is true only when a translation exists and prefersTranslation differs from
    // flipped. With prefersTranslation true and flipped false the translation shows, and one tap
    // shows the original. With prefersTranslation false, a tap shows the translation.
    val translated = a.translation != null && a.prefersTranslation != flipped
    // If the translation carries no text, the original is shown even in the translated state.
    val displayed = if (translated) a.translation?.text ?: a.text else a.text
    GlassCard(
        modifier.fillMaxWidth(),
        tint = c.orange.copy(alpha = 0.14f),
        radius = 20.dp
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top) {
            ArtIcon(
                a.icon ?: "announcement", size = 26.dp,
                contentDescription = "Announcement"
            ) {
                Icon(painterResource(R.drawable.ic_megaphone), contentDescription = "Announcement",
                    modifier = Modifier.size(22.dp), tint = c.orange)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The header row is composed only when it has content, so an empty row adds no
                // spacing.
                if (a.tag != null || a.pinned) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        a.tag?.let {
                            Text(
                                it,
                                // The tag takes the remaining width and ellipsises on a single line.
                                modifier = Modifier.weight(1f).clip(CircleShape)
                                    .background(MaterialTheme.colorScheme.surface)
                                    .padding(horizontal = 10.dp, vertical = 3.dp),
                                color = c.blue, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                maxLines = 1, overflow = TextOverflow.Ellipsis
                            )
                        }
                        if (a.pinned) {
                            Text("📌 Pinned", color = c.orange, fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                MarkdownText(displayed, Modifier.fillMaxWidth())
                // Null parts are dropped before joining. A posted value of "Mon" with until "Fri"
                // gives "Mon · Until Fri", until alone gives "Until Fri", and neither gives an
                // empty string, so the line is hidden.
                val meta = listOfNotNull(a.posted, a.until?.let { "Until $it" }).joinToString(" · ")
                if (meta.isNotEmpty()) Text(meta, color = c.secondary, fontSize = 12.sp)
                // The link names the state a tap leads to. A missing fromName falls back to
                // "another language".
                a.translation?.let { t ->
                    Text(
                        if (translated)
                            "Translated from ${t.fromName ?: "another language"} · Show original"
                        else "Show English translation",
                        modifier = Modifier.clickable(role = Role.Button) {
                            // This changes only this card's saved flag, which is scoped to its id.
                            flipped = !flipped
                        },
                        color = c.blue, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}
