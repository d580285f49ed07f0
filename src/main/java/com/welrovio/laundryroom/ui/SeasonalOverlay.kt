/*
 * Draws a seasonal decoration layer over the screen from a SeasonTheme: an optional faint radial
 * glow across the top, plus emoji items placed at the screen edges. SeasonalOverlay works out each
 * item's anchor and offset from its Place, the system bar insets and the available height, then
 * hands drawing and motion to SeasonalItem. Each SeasonalItem animates bob, sideways drift and
 * tilt from its own infinite transition, unless the system animator scale is zero. The overlay
 * holds the speech state: tapping an item that has a line stores its id and bumps a token. A
 * LaunchedEffect keyed on that token clears the bubble after 1800 ms, so only one bubble shows at
 * a time.
 */
package com.welrovio.laundryroom.ui

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.SeasonTheme
import kotlinx.coroutines.launch

/**
 * Seasonal decoration layer: emoji items mounted at the screen edges plus a soft
 * background glow. A null theme draws nothing.
 */
@Composable
fun SeasonalOverlay(theme: SeasonTheme?) {
    // Returning before any remember call means that when the theme goes from null back to a value,
    // the reduce flag, the speech state and every item's state start fresh.
    if (theme == null) return
    val context = LocalContext.current
    // Honor Android's Animation off / remove animations accessibility switch:
    // with animator scale 0 the seasonal critters sit statically instead of
    // floating.
    val reduce = remember {
        // remember has no key, so the setting is read once while the overlay stays in composition.
        // A missing setting defaults to 1f, which counts as animations on, and any exception also
        // leaves animations on.
        try {
            Settings.Global.getFloat(
                context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
            ) == 0f
        } catch (e: Exception) {
            false
        }
    }
    // One speech bubble at a time; a new tap replaces the old. Keyed on the token
    // so quick re-taps re-arm the dismissal timer.
    var talking by remember { mutableStateOf<String?>(null) }
    // Setting talking to the same id twice would not restart an effect keyed on talking, so the
    // token is bumped instead. For example, taps at 0 ms and 1500 ms cancel the first wait, and
    // the bubble clears at 3300 ms.
    var talkToken by remember { mutableIntStateOf(0) }
    LaunchedEffect(talkToken) {
        // On first composition the token is 0 and talking is null, so the effect exits at once.
        if (talking != null) {
            kotlinx.coroutines.delay(1800)
            talking = null
        }
    }
    // The status bar height pushes top-mounted and hanging items below the bar.
    val safeTop = with(androidx.compose.foundation.layout.WindowInsets.statusBars) {
        asPaddingValues().calculateTopPadding()
    }
    // The navigation bar height lifts bottom-mounted items above the bar.
    val safeBottom = with(androidx.compose.foundation.layout.WindowInsets.navigationBars) {
        asPaddingValues().calculateBottomPadding()
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Faint seasonal background gradient — an ambient wash, never a block of
        // color (theme opts in with a non-empty glow list).
        if (theme.glow.isNotEmpty()) {
            // OR-ing in 0xFF000000 makes an RGB-only entry opaque before copy sets it to 13%
            // opacity; otherwise its alpha byte would stay zero.
            val g0 = Color(0xFF000000 or theme.glow[0]).copy(alpha = 0.13f)
            // A glow list with one entry reuses that colour for both blobs.
            val g1 = Color(0xFF000000 or (theme.glow.getOrNull(1) ?: theme.glow[0])).copy(alpha = 0.13f)
            // Both gradients are cut off at the bottom of this 260 dp band.
            Canvas(Modifier.fillMaxWidth().height(260.dp)) {
                // The left blob is centred 8% across and 10% of the band height above its top,
                // with a radius of 60% of the width. On a 400 px wide band that gives a centre x
                // of 32 px and a radius of 240 px.
                drawRect(brush = Brush.radialGradient(
                    colors = listOf(g0, Color.Transparent),
                    center = Offset(size.width * 0.08f, -size.height * 0.10f),
                    radius = size.width * 0.6f,
                ))
                drawRect(brush = Brush.radialGradient(
                    colors = listOf(g1, Color.Transparent),
                    center = Offset(size.width * 0.96f, 0f),
                    radius = size.width * 0.6f,
                ))
            }
        }
        // Keying on id ties each item's transition and pop state to that id rather than its list
        // position.
        theme.items.forEach { spec ->
            key(spec.id) {
                // Negative x values on start-aligned places push the item past the left edge. For
                // HangRight with maxHeight 800 dp and safeTop 24 dp, y = 24 + 192 = 216 dp.
                val (align, ox, oy) = when (spec.place) {
                    SeasonTheme.Place.TopLeft -> Triple(Alignment.TopStart, (-6).dp, safeTop - 6.dp)
                    SeasonTheme.Place.TopRight -> Triple(Alignment.TopEnd, 6.dp, safeTop - 6.dp)
                    // Hanging off a side edge, partway down the screen.
                    SeasonTheme.Place.HangRight -> Triple(Alignment.TopEnd, (-6).dp, safeTop + maxHeight * 0.24f)
                    SeasonTheme.Place.HangLeft -> Triple(Alignment.TopStart, 6.dp, safeTop + maxHeight * 0.28f)
                    // Peeking from a side edge at mid-height.
                    SeasonTheme.Place.PeekLeft -> Triple(Alignment.TopStart, (-12).dp, maxHeight * 0.56f)
                    // The peek offsets are fractions of the full box height with no inset added.
                    SeasonTheme.Place.PeekRight -> Triple(Alignment.TopEnd, 12.dp, maxHeight * 0.44f)
                    // Just above the navigation bar; y is an upward offset from it.
                    SeasonTheme.Place.BottomLeft -> Triple(Alignment.BottomStart, 10.dp, -(safeBottom + 92.dp))
                    // A negative y lifts the item up from the bottom edge. With safeBottom 48 dp,
                    // the item sits 140 dp up.
                    SeasonTheme.Place.BottomRight -> Triple(Alignment.BottomEnd, (-10).dp, -(safeBottom + 92.dp))
                }
                val item = spec
                // The wrapping Box gives access to align from the BoxWithConstraints scope.
                Box(Modifier.align(align).offset(ox, oy)) {
                    SeasonalItem(
                        spec = item,
                        still = reduce,
                        isTalking = talking == item.id,
                        onTap = {
                            talking = item.id
                            talkToken++
                        },
                    )
                }
            }
        }
    }
}

// Speech-bubble palette: fixed colours, independent of the app theme.
private val BubbleBg = Color(0xFF2B1B3D)
private val BubbleText = Color(0xFFFFB347)

@androidx.compose.runtime.Composable
private fun SeasonalItem(
    spec: SeasonTheme.Item,
    still: Boolean,
    isTalking: Boolean,
    onTap: () -> Unit,
) {
    // Items without a line are static, larger, faint and not clickable.
    val talker = spec.says != null
    val hanging = spec.place == SeasonTheme.Place.TopLeft ||
        spec.place == SeasonTheme.Place.TopRight
    val pegged = spec.place == SeasonTheme.Place.HangLeft ||
        spec.place == SeasonTheme.Place.HangRight
    // Each item gets its own transition, and bobT and sway both run on it.
    val transition = androidx.compose.animation.core.rememberInfiniteTransition("season")
    // With Reverse, bobT eases from 0 to 1 over 1700 ms and back again.
    val bobT by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            androidx.compose.animation.core.tween(1700, easing = androidx.compose.animation.core.FastOutSlowInEasing),
            RepeatMode.Reverse,
        ),
        label = "bob",
    )
    // A short wobble that rests most of the cycle, then tips back and forth.
    val sway by transition.animateFloat(
        initialValue = 0f, targetValue = 0f,
        animationSpec = infiniteRepeatable(
            androidx.compose.animation.core.keyframes {
                durationMillis = 4000
                // The tilt rests at 0 for 3360 of the 4000 ms, then swings to -10°, then to 9°,
                // and back to 0 in the last 640 ms.
                0f at 0; 0f at 3360; -10f at 3560; 9f at 3760; 0f at 4000
            },
            RepeatMode.Restart,
        ),
        label = "tilt",
    )
    val bob: androidx.compose.ui.unit.Dp =
        when {
            // Still or silent items get no vertical motion. Top-corner and bottom places fall
            // through to the else branch and move only by tilt.
            still || !talker -> 0.dp
            // Pegged items drop by up to 14 dp. Peekers rise by up to 12 dp, since a negative y
            // moves them up.
            pegged -> 14.dp * bobT // small lazy bob
            spec.place == SeasonTheme.Place.PeekLeft || spec.place == SeasonTheme.Place.PeekRight -> (-12).dp * bobT
            else -> 0.dp
        }
    // Peeking items drift a few dp toward the screen as they "walk"; edge
    // overhang comes from the mount offset, not translation.
    val sideWalk: androidx.compose.ui.unit.Dp =
        if (still || !talker) 0.dp
        else when (spec.place) {
            // Combined with the peekers' bob, this makes a diagonal drift: PeekLeft moves 8 dp
            // right as it rises 12 dp.
            SeasonTheme.Place.PeekLeft -> 8.dp * bobT
            SeasonTheme.Place.PeekRight -> (-8).dp * bobT
            else -> 0.dp
        }
    val baseTilt = when {
        // When still or silent, the top corners keep a fixed lean of -8° on the left and 8° on the
        // right.
        still || !talker ->
            if (hanging) (if (spec.place == SeasonTheme.Place.TopLeft) -8f else 8f) else 0f
        // bobT 0 gives -4° and bobT 1 gives +4°, an 8° sweep.
        pegged -> -4f + bobT * 8f // gentle pendulum 4° about the peg
        // PeekLeft tilts between 8° and 2°, and PeekRight mirrors it.
        spec.place == SeasonTheme.Place.PeekLeft -> 8f - bobT * 6f
        spec.place == SeasonTheme.Place.PeekRight -> -8f + bobT * 6f
        spec.place == SeasonTheme.Place.BottomLeft || spec.place == SeasonTheme.Place.BottomRight -> sway
        else -> 0f
    }
    // Tap feedback: a brief scale pop.
    val pop = remember { Animatable(1f) }
    // The scope belongs to this item's composition, so a running pop is cancelled when the item
    // leaves.
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // The rope: a fine line from far above the item down into the emoji, so it
    // reads as hanging from off-screen.
    val rope = if (pegged) {
        // The line starts 1200 dp above the Box and ends 30% down its height, inside the emoji, so
        // it appears to come from off-screen.
        Modifier.drawBehind {
            drawLine(
                color = Color(0x8C808A90),
                start = Offset(size.width / 2f, -1200.dp.toPx()),
                end = Offset(size.width / 2f, size.height * 0.30f),
                strokeWidth = 1.5f.dp.toPx(),
            )
        }
    } else Modifier
    // The offset on the outer Box moves the emoji, rope and bubble together.
    Box(Modifier.offset(sideWalk, bob).then(rope)) {
        var body = Modifier
            .rotate(baseTilt)
            .scale(pop.value)
            // Silent items are faint; peekers are slightly translucent.
            .alpha(
                when {
                    // Silent items are drawn at 35% opacity, peekers at 93%.
                    !talker -> 0.35f
                    spec.place == SeasonTheme.Place.PeekLeft ||
                        spec.place == SeasonTheme.Place.PeekRight -> 0.93f
                    else -> 1f
                }
            )
        // Silent items use 44 sp and talkers 28 sp.
        val fontSize = if (!talker) 44.sp else 28.sp
        // Only talkers get the click handler and the content description.
        if (talker) {
            body = body
                .clip(RoundedCornerShape(12.dp))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null, // the speech bubble IS the feedback
                    role = Role.Button,
                    onClick = {
                        onTap()
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        if (!still) scope.launch { // pop, ~500ms
                            // Animatable runs one animation at a time, so snapTo cancels a pop
                            // still running from an earlier tap. The three steps total 500 ms.
                            // When still, there is no pop and the scale stays at 1.
                            pop.snapTo(1f)
                            pop.animateTo(1.4f, androidx.compose.animation.core.tween(170))
                            pop.animateTo(0.9f, androidx.compose.animation.core.tween(170))
                            pop.animateTo(1f, androidx.compose.animation.core.tween(160))
                        }
                    },
                )
                .semantics(mergeDescendants = false) {
                    // The label falls back to the id. For example, a null label, id "ghost" and
                    // line "Boo" give "ghost: Boo".
                    contentDescription = "${spec.label ?: spec.id}: ${spec.says}"
                }
        }
        // Because the padding comes after the clickable, the 4 dp margin is part of the tap area.
        Text(spec.emoji, modifier = body.padding(4.dp), fontSize = fontSize)
        val line = spec.says
        // isTalking is true for at most one id, the one stored in the overlay.
        if (isTalking && line != null) {
            // onLeft puts the bubble on the side that faces into the screen.
            val onLeft = spec.place.onLeft
            val downGap = spec.place == SeasonTheme.Place.BottomLeft ||
                spec.place == SeasonTheme.Place.BottomRight
            // The bubble sits on the speaker's inner side — raised above it for
            // bottom-edge items, level with it otherwise — as a single line that
            // may extend past the item's bounds.
            Text(
                text = line,
                modifier = Modifier
                    .wrapContentSize(
                        if (onLeft) Alignment.CenterStart else Alignment.CenterEnd,
                        unbounded = true,
                    )
                    .align(
                        when {
                            // For bottom items, the bubble is top-aligned and then raised 40 dp.
                            // For all other items it is vertically centred.
                            downGap -> if (onLeft) Alignment.TopStart else Alignment.TopEnd
                            else -> if (onLeft) Alignment.CenterStart else Alignment.CenterEnd
                        },
                    )
                    .graphicsLayer {
                        // The shift is 8 dp inward for bottom items and 44 dp for others; a
                        // right-side item at mid-height gets -44 dp. graphicsLayer translation
                        // does not change layout.
                        translationX =
                            (if (onLeft) 1f else -1f) * (if (downGap) 8 else 44).dp.toPx()
                        translationY = if (downGap) (-40).dp.toPx() else 0f
                    }
                    .clip(RoundedCornerShape(14.dp))
                    .background(BubbleBg)
                    .padding(horizontal = 11.dp, vertical = 6.dp),
                color = BubbleText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
