/*
 * Renders profile pieces for the "me" screen: a round avatar, a verified check badge, the hero
 * card with name, nickname and status, and a prompt about covering duties while away. Data comes
 * from LaundryState.profiles and AppStore. Taps either call AppStore navigation (the profile
 * editor, or the Floor tab's cleaning page) or hand off to the caller's onStatus callback. MeHero
 * draws nothing until profiles is present. AwayCoverDialog shows only while store.awayDuties is
 * non-empty, and clearing that list is what closes it.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.Avatar
import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.services.rememberMedia
import com.welrovio.laundryroom.data.ProfileTexts
import com.welrovio.laundryroom.data.ProfilesPeek
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.AppTab
import com.welrovio.laundryroom.store.FloorPage
import com.welrovio.laundryroom.store.YouPage

/**
 * Module-wide, ordered set of emoji strings for avatar use; the order of the list is the order
 * callers get.
 */
internal val EMOJI_AVATARS = listOf(
    "😀", "😎", "🤓", "🤠",
    "👻", "🐱", "🐶", "🦊", "🐼", "🐨", "🐸", "🦁",
    "🦄", "🐙", "🐢", "🌵", "🌿", "🌻", "🍄", "🍋",
    "🍑", "🍩", "🍕", "☕", "⚽", "🎸", "🎨", "📚",
    "🎮", "🚀", "🌈", "⭐", "🌙", "🔥", "🧩", "🧺",
)
/**
 * Picks one of three looks in priority order: a loaded photo, then an emoji, then the avatar's
 * text. A photo avatar with a null url asks rememberMedia for an empty string. Glyph sizes scale
 * with the disc, so a 92dp avatar gets a 47.84sp emoji or 36.8sp text.
 */
@Composable
fun AvatarView(store: AppStore, avatar: Avatar, size: Dp, modifier: Modifier = Modifier) {
    // Without a loaded photo the disc is filled with the avatar's own colour.
    val photo = if (avatar.isPhoto) rememberMedia(store.mediaApi, avatar.url.orEmpty()) else null
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(if (photo != null) Color.Transparent else hexColor(avatar.color)),
        contentAlignment = Alignment.Center,
    ) {
        when {
            photo != null -> Image(
                bitmap = photo,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            // Only the kind string "emoji" selects this branch; a missing emoji shows "🙂" and
            // missing text shows "?". A photo avatar whose image has not loaded also falls through
            // to these branches.
            avatar.kind == "emoji" -> Text(avatar.emoji ?: "🙂", fontSize = (size.value * 0.52f).sp)
            else -> Text(
                avatar.text ?: "?",
                color = Color.White,
                fontSize = (size.value * 0.40f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
/**
 * The check disc in the theme blue, given a "Verified" content description so accessibility
 * services announce it; callers choose the size.
 */
@Composable
fun VerifiedBadge(size: Dp = 16.dp) {
    CheckDisc(
        modifier = Modifier
            .size(size)
            .semantics(mergeDescendants = false) { contentDescription = "Verified" },
        discColor = Laundry.colors.blue,
    )
}
/**
 * Draws a filled disc with a check mark, designed on a 24-unit grid and scaled to the canvas's
 * shorter side.
 */
@Composable
fun CheckDisc(modifier: Modifier, discColor: Color, checkColor: Color = Color.White) {
    Canvas(modifier = modifier) {
        val d = size.minDimension
        drawCircle(color = discColor, radius = d / 2f, center = center)
        // One grid unit in pixels; on a 20px square s is about 0.83, so the stroke is about 2.2px
        // wide.
        val s = d / 24f
        // Centres the square drawing in a non-square canvas: a 30×20 canvas gives d=20, ox=5,
        // oy=0.
        val ox = (size.width - d) / 2f
        val oy = (size.height - d) / 2f
        val check = Path().apply {
            moveTo(ox + 6.6f * s, oy + 12.4f * s)
            lineTo(ox + 10.2f * s, oy + 16.0f * s)
            lineTo(ox + 17.4f * s, oy + 8.6f * s)
        }
        drawPath(check, color = checkColor, style = Stroke(width = 2.6f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}
/**
 * Returns without drawing anything while state.profiles is null. A missing own avatar falls back
 * to Avatar.UNKNOWN.
 */
@Composable
fun MeHero(store: AppStore, state: LaundryState, onStatus: () -> Unit) {
    val colors = Laundry.colors
    val p = state.profiles ?: return
    GlassCard(modifier = Modifier.fillMaxWidth(), padding = 22.dp, spacing = 16.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box {
                    // The edit badge below is placed over the avatar's bottom-end corner by the
                    // Box's align, not by the layout flow.
                    AvatarView(store, p.myAvatar ?: Avatar.UNKNOWN, 92.dp)
                    // Pencil edit badge opens the profile editor.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .size(30.dp)
                            .clip(CircleShape)
                            .background(colors.glass)
                            .border(1.5.dp, colors.glassBorder, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        IconButton(onClick = { store.openYouPage(YouPage.Profile) }, modifier = Modifier.size(30.dp)) {
                            Icon(Icons.Default.Edit, "Edit profile", tint = colors.secondary, modifier = Modifier.size(14.dp))
                        }
                    }
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                        // Equal-weight spacers on both sides centre the name and badge together.
                        // Because the name uses fill=false, it takes only the width it needs and
                        // wraps to at most two lines when long.
                        Spacer(Modifier.weight(1f))
                        // A blank name shows as "You".
                        Text(
                            state.me.name.ifBlank { "You" },
                            color = colors.ink,
                            fontSize = 28.sp,
                            lineHeight = 32.sp,
                            fontWeight = FontWeight.ExtraBold,
                            textAlign = TextAlign.Center,
                            maxLines = 2,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        // The badge shows only when the floor is known and marked verified; a null
                        // floor hides it.
                        if (state.me.floor?.verified == true) VerifiedBadge(size = 20.dp)
                        Spacer(Modifier.weight(1f))
                    }
                    // Shows the nickname in curly quotes, or a hint to add one when it is null.
                    Text(
                        handle(p),
                        color = colors.secondary,
                        fontSize = 15.sp,
                        lineHeight = 22.sp,
                        fontStyle = FontStyle.Italic,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 6.dp),
                    )
                }
            }
            // The status pill sits below the centred block and spans the full card width.
            StatusButton(store, p, state, onStatus)
        }
    }
}

/** The line under your name: your nickname, or how to give one. */
private fun handle(p: ProfilesPeek): String = p.myNickname?.let { "“$it”" } ?: "Add a nickname on your profile."

/** Your status as a pill ("🏠 At home · until 18:00"), or the offer to set one; a tap opens the status dialog. */
@Composable
private fun StatusButton(store: AppStore, p: ProfilesPeek, state: LaundryState, onStatus: () -> Unit) {
    // With no status, the same full-width button invites setting one; both cases call onStatus.
    val status = p.myStatus
    if (status != null) OutlinePillButton(status.line, onStatus, Modifier.fillMaxWidth())
    else OutlinePillButton("Set your status", onStatus, Modifier.fillMaxWidth())
}

/** Who's covering for you — only asked when there are still duties to cover. */
@Composable
fun AwayCoverDialog(store: AppStore) {
    // The pending duties double as the visibility flag: an empty list means the dialog is gone.
    val uncovered = store.awayDuties
    if (uncovered.isEmpty()) return
    // Clearing the list on either button makes the next composition return at the isEmpty check,
    // which dismisses the dialog.
    fun closeAway() { store.awayDuties = emptyList() }
    // Confirming first clears the duties, then switches to the Floor tab's Cleaning page. "Later"
    // only clears them, so the prompt does not return until awayDuties is filled again.
    ConfirmDialog(
        "Find someone to cover?",
        ProfileTexts.coverPrompt(uncovered),
        "Open the cleaning team",
        { closeAway(); store.tab = AppTab.Floor; store.floorPage = FloorPage.Cleaning },
        { closeAway() },
        dismissLabel = "Later",
    )
}
