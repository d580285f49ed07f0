/*
 * Renders one member tile into the caller's Column: a Box layers a corner emoji line over a
 * centered column of avatar, name, subtitle and tag. The store is used only by AvatarView.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.MemberCard
import com.welrovio.laundryroom.store.AppStore

/** Content of a member's glass card: avatar, name, subtitle and role tag, with emoji badges in the corner. */
@Composable
internal fun ColumnScope.MemberTileContent(card: MemberCard, store: AppStore, colors: LaundryColors) {
    Box(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            AvatarView(store, card.avatar, 64.dp)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Weight with fill = false lets a long name ellipsize while the verified badge
                // stays visible; the " (you)" suffix is truncated along with the name.
                Text(card.name + if (card.me) " (you)" else "", color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                if (card.verified) VerifiedBadge(14.dp)
            }
            (card.nickname ?: card.bio ?: card.study)?.let {
                // Shows the first non-null of nickname, bio and study; when all three are null,
                // the line is skipped.
                Text(it, color = colors.secondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
            }
            // The Admin tag takes precedence: a pending admin shows only Admin, and any other
            // status gets no tag.
            if (card.admin) Tag("Admin", colors.blue)
            else if (card.floorStatus == "pending") Tag("Pending", colors.amber)
        }

        // Birthday and status emoji sit in the top-end corner over the card.
        val emoji = listOfNotNull(if (card.birthdayToday) "🎂" else null, card.status?.emoji).joinToString(" ")
        // listOfNotNull avoids a stray space when only one emoji exists; with neither, the string
        // is empty and nothing is drawn.
        if (emoji.isNotEmpty()) Text(emoji, fontSize = 15.sp, modifier = Modifier.align(Alignment.TopEnd))
    }
}
