/*
 * Shared building blocks for the floor screens: a card row, an emoji icon, a back button and a
 * scrolling page column. FloorCard lays out a fixed-width icon slot, a title with an optional
 * subtitle, an optional pill badge and, when tappable, a trailing chevron inside a GlassCard.
 * FloorPageColumn hands its content to Refreshable together with the AppStore and a suspend
 * refresh callback. Colours come from Laundry.colors throughout.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.store.AppStore

@Composable
fun FloorCard(
    title: String,
    subtitle: String = "",
    highlighted: Boolean = false,
    badge: String? = null,
    badgeMuted: Boolean = false,
    onClick: (() -> Unit)? = null,
    icon: @Composable () -> Unit,
) {
    val colors = Laundry.colors
    // Only clickable cards get the button role and click handling
    val clickModifier = if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier
    GlassCard(
        Modifier
            .fillMaxWidth()
            .then(clickModifier),
        cornerRadius = 22.dp,
        padding = 16.dp,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The icon slot is always 34dp wide, so titles line up across stacked cards whatever
            // glyph each icon draws.
            Box(Modifier.width(34.dp), contentAlignment = Alignment.Center) { icon() }
            // Weight 1 takes all leftover row width, which pushes the badge and chevron to the
            // trailing edge.
            Column(modifier = Modifier.Companion.weight(1f)) {
                Text(
                    title,
                    color = if (highlighted) colors.green else colors.text,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 17.sp,
                )
                // An empty subtitle skips both the spacer and the text, so a title-only card has
                // no stray 3dp gap.
                if (subtitle.isNotEmpty()) {
                    Spacer(Modifier.height(3.dp))
                    Text(subtitle, color = colors.sub, fontSize = 14.sp)
                }
            }
            if (badge != null) {
                // One colour serves twice: full strength for the badge text and 16% alpha for its
                // background, so muted and green badges stay matched.
                val badgeColor = if (badgeMuted) colors.muted else colors.green
                Box(
                    Modifier
                        .background(badgeColor.copy(alpha = 0.16f), RoundedCornerShape(50))
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    // Uppercasing happens here, so callers may pass the badge in any case.
                    Text(
                        badge.uppercase(), color = badgeColor, fontSize = 11.sp,
                        fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp,
                    )
                }
            }
            // The chevron uses the same null check as the click modifier, so a tap hint never
            // appears on an inert card.
            if (onClick != null) {
                Text("›", color = colors.muted, fontSize = 24.sp)
            }
        }
    }
}

@Composable
fun EmojiIcon(emoji: String) {
    Text(emoji, fontSize = 26.sp, textAlign = TextAlign.Center)
}

@Composable
fun BackRow(label: String, onBack: () -> Unit) {
    val colors = Laundry.colors
    TextButton(onClick = onBack, modifier = Modifier.padding(top = 6.dp)) {
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            null,
            tint = colors.blue,
        )
        Text(label, color = colors.blue, fontSize = 15.sp)
    }
}

@Composable
fun FloorPageColumn(
    store: AppStore,
    onRefresh: suspend () -> Unit,
    content: @Composable () -> Unit,
) {
    Refreshable(store = store, onRefresh = onRefresh) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            content()
        }
    }
}
