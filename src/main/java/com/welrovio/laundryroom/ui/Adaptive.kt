/*
 * Lays the app's panes around a folding-screen hinge or a wide window. rememberHinge turns the
 * live window layout into a Hinge, or null, and arrangementFor combines that with the screen's dp
 * size to pick Single, SideBySide or TopBottom. TwoPane and TopBottom then place their slots. Each
 * one records its own window position and size, converts the hinge bounds into local offsets, and
 * sizes its boxes so no content falls on the crease. LaundryGlance is the machine banner that
 * TopBottom puts above its content.
 */
package com.welrovio.laundryroom.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.window.layout.FoldingFeature
import androidx.window.layout.FoldingFeature.OcclusionType
import androidx.window.layout.WindowInfoTracker
import com.welrovio.laundryroom.data.MachineStatus
import com.welrovio.laundryroom.data.Texts
import com.welrovio.laundryroom.store.AppStore

/**
 * Adaptive layout. On a wide window or a live fold the UI is laid across the hinge:
 * the Laundry glance banner above it with the content below, or a left | right split
 * beside it. Without a usable fold, content is split or centered on a wide screen.
 */

/** Reads WindowInfoTracker's live layout; null when not hosted in an Activity. */
@Composable
fun rememberHinge(): Hinge? {
    // Outside an Activity there is no window to track, so callers get null and lay out as if there
    // were no fold.
    val activity = LocalContext.current as? Activity ?: return null
    // This state lives across recompositions and is written only by the collector below, so each
    // new window layout triggers a recomposition.
    val hinge = remember { mutableStateOf<Hinge?>(null) }
    // The effect is keyed on the activity, so a new activity cancels the old collection and starts
    // a fresh one.
    LaunchedEffect(activity) {
        // Any exception from the tracker or the flow is caught here, and the hinge keeps its last
        // value (null if none arrived).
        runCatching {
            // A fold counts only if it separates the window or fully occludes it. Only the first
            // such feature is used, and when no such fold exists the value goes back to null.
            WindowInfoTracker.getOrCreate(activity)
                .windowLayoutInfo(activity)
                .collect { info ->
                    hinge.value = info.displayFeatures
                        .filterIsInstance<FoldingFeature>()
                        .firstOrNull { it.isSeparating || it.occlusionType == OcclusionType.FULL }
                        ?.toHinge()
                }
        }
    }
    return hinge.value
}

/** Tablet-class window: wide enough that the bottom bar is wrong. */
@Composable
fun useRail(): Boolean = LocalConfiguration.current.screenWidthDp >= 600

/** How content lays around the (possible) hinge. */
@Composable
fun arrangementFor(hinge: Hinge?): PaneArrangement {
    // Widths and heights are in dp, from the current configuration.
    val conf = LocalConfiguration.current
    val w = conf.screenWidthDp
    val h = conf.screenHeightDp
    // The branches are checked in order. A flat horizontal fold falls through to the size rules,
    // while a vertical fold always wins. Examples: 720x500 gives SideBySide, 650x900 gives
    // TopBottom, and 650x650 gives Single.
    return when {
        hinge != null && !hinge.vertical && hinge.halfOpened -> PaneArrangement.TopBottom
        hinge != null && hinge.vertical -> PaneArrangement.SideBySide
        w >= 840 -> PaneArrangement.SideBySide
        w >= 700 && w > h -> PaneArrangement.SideBySide
        w >= 600 && h > w -> PaneArrangement.TopBottom
        else -> PaneArrangement.Single
    }
}

/**
 * Side-by-side split: left pane on one side of a vertical fold, right pane on the
 * other. Without a usable fold the left pane takes ~40% of the width, clamped.
 */
@Composable
fun TwoPane(
    hinge: Hinge?,
    left: @Composable () -> Unit,
    right: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    // The Row's window position and pixel width, both filled in after layout. On the first pass
    // the width is 0, so the proportional branch is used until a second composition.
    val origin = remember { mutableStateOf(Offset.Zero) }
    val widthPx = remember { mutableStateOf(0) }
    Row(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned {
                origin.value = it.positionInWindow()
                widthPx.value = it.size.width
            }
    ) {
        // This converts the hinge's left edge from window x to an x offset inside this Row. For
        // example, a hinge at 1100px in a Row starting at 0 gives 1100px. The split is used only
        // if it falls strictly inside the Row.
        val splitPx = hinge
            ?.takeIf { it.vertical }
            ?.let { it.left - origin.value.x }
            ?.takeIf { it > 0f && widthPx.value > 0 && it < widthPx.value }
        if (splitPx != null) {
            // The left pane ends just short of the crease; the right one starts just past it.
            val leftDp = with(density) { splitPx.toDp() } - 12.dp
            // The hinge is non-null here because splitPx comes from it. The fold width is right
            // minus left, never below 0, so a zero-width fold still leaves a 24dp gap.
            val foldDp = with(density) { (hinge!!.right - hinge.left).toDp() }.coerceAtLeast(0.dp)
            Box(Modifier.width(leftDp).fillMaxHeight(), contentAlignment = Alignment.TopStart) { left() }
            Box(Modifier.width(foldDp + 24.dp).fillMaxHeight())
            // The right pane takes whatever width is left after the left pane and the gap.
            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) { right() }
        } else {
            // No fold: proportional split with a thin divider.
            val totalDp = with(density) { widthPx.value.toDp() }
            // For example, a 1000dp Row gives a 400dp left pane, while a 700dp Row gives 280dp,
            // which is raised to 340dp.
            val leftW = (totalDp * 0.40f).coerceIn(340.dp, 460.dp)
            Box(Modifier.width(leftW).fillMaxHeight(), contentAlignment = Alignment.TopStart) { left() }
            Box(
                Modifier
                    .padding(vertical = 16.dp)
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(Laundry.colors.secondary.copy(alpha = 0.18f))
            )
            // The right pane is capped at 760dp and centered in its remaining space.
            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopCenter) {
                Box(Modifier.widthIn(max = 760.dp).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    right()
                }
            }
        }
    }
}

/**
 * Horizontal fold: the glance banner sits in the top half, content in the bottom.
 */
@Composable
fun TopBottom(
    store: AppStore,
    hinge: Hinge?,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val origin = remember { mutableStateOf(Offset.Zero) }
    val heightPx = remember { mutableStateOf(0) }
    Column(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned {
                origin.value = it.positionInWindow()
                heightPx.value = it.size.height
            }
    ) {
        // This is the vertical version of TwoPane's split, using the hinge's top edge. The split
        // must be more than 80px below the Column's top, so a fold that close to the edge uses the
        // compact banner instead.
        val splitPx = hinge
            ?.takeIf { !it.vertical }
            ?.let { it.top - origin.value.y }
            ?.takeIf { it > 80f && heightPx.value > 0 && it < heightPx.value }
        if (splitPx != null) {
            // For example, a hinge top at 1200px with the Column at y=150 gives 1050px. At density
            // 3 that is 350dp, and the banner box is 342dp tall.
            val topDp = with(density) { splitPx.toDp() } - 8.dp
            val foldDp = with(density) { (hinge!!.bottom - hinge.top).toDp() }.coerceAtLeast(0.dp)
            Box(Modifier.fillMaxWidth().height(topDp), contentAlignment = Alignment.Center) {
                LaundryGlance(store, big = true)
            }
            // This spacer covers the fold's height plus 16dp, so the content starts below the
            // crease.
            Box(Modifier.fillMaxWidth().height(foldDp + 16.dp))
        } else {
            Box(Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.Center) {
                LaundryGlance(store, big = false)
            }
        }
        // With or without a fold, the content fills the remaining height and is capped at 720dp
        // wide.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopCenter) {
            Box(Modifier.widthIn(max = 720.dp).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                content()
            }
        }
    }
}

/**
 * The Laundry banner: every machine as a small glass tile (door + name + status line).
 * Tapping a tile opens the Laundry pane.
 */
@Composable
fun LaundryGlance(store: AppStore, big: Boolean) {
    val c = Laundry.colors
    // With no state or no machines, the banner renders nothing at all, not even an empty row.
    val machines = store.state?.machines.orEmpty()
    if (machines.isEmpty()) return
    val now = rememberNow()
    val hide = store.state?.namesHidden == true
    Row(
        Modifier
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        machines.forEach { m ->
            val tone = Texts.tone(m)
            // Only busy machines get a countdown. endsTs is scaled by 1000 before now is
            // subtracted, and the result is divided into whole minutes. For example, 330000ms left
            // gives 5, and any part-minute is dropped.
            val endsSoon = m.endsTs.takeIf { m.status == MachineStatus.Busy }?.let {
                ((it * 1000L - now) / 60_000L).toInt()
            }
            // Every tile opens the same laundry pane; the tile does not choose a machine.
            GlassCard(
                Modifier
                    .width(if (big) 150.dp else 132.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .clickable(
                        onClickLabel = "Open the laundry room",
                        role = Role.Button,
                    ) { store.openLaundry() },
                radius = 22.dp,
            ) {
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = if (big) 12.dp else 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The big variant used above a fold enlarges the door icon, the tile width and
                    // the vertical padding.
                    MachineDoor(m.kind, tone, size = if (big) 64.dp else 44.dp)
                    Text(
                        m.name,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = c.ink,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Minutes left while a cycle runs, else the machine's status text.
                    val line = if (endsSoon != null && endsSoon > 0) "$endsSoon min left"
                    else Texts.status(m, hide)
                    // The line is tinted with the tone's accent, the same tone that drives the
                    // door icon.
                    Text(
                        line,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = tone.accent(),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
