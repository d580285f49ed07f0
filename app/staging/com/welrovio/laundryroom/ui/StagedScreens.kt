/*
 * Build staging, not app code: each screen here stands in, with its title only, for a screen whose
 * files are not yet in the build (README, "Left out of the build"). The issue that joins a screen
 * deletes its stand-in here, and the folder goes with the last one.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.welrovio.laundryroom.data.Cover
import com.welrovio.laundryroom.data.Facility
import com.welrovio.laundryroom.data.FaultReport
import com.welrovio.laundryroom.store.AppStore

// The floor's pages that FloorDetail (ui/FloorScreen.2.kt) routes to.
@Composable
fun CleaningScreen(store: AppStore, onBack: () -> Unit, backLabel: String) = Staged("Cleaning team")

@Composable
fun SafetyScreen(store: AppStore, onBack: () -> Unit, backLabel: String) = Staged("Safety")


/** The fault report button of the Facilities tab (ui/SafetyRas.kt, safety issue) draws nothing until it comes. */
@Composable
fun FaultReportButton(store: AppStore, fr: FaultReport) {}

@Composable
fun AdminScreen(store: AppStore) = Staged("Admin")

/**
 * The event and hack posters (ui/Posters.kt, with the poster picker, the board and events share of
 * issue 14) are not in the build: the row shows its title, a poster its title (tappable), the wall
 * and the big poster their posters one under another.
 */
@Composable
fun PosterRow(title: String, moreLabel: String?, onMore: () -> Unit, count: Int, item: @Composable (index: Int, itemWidth: Dp) -> Unit) =
    ScreenTitle(title)

@Composable
fun PosterView(
    store: AppStore,
    cover: Cover?,
    emoji: String,
    title: String,
    modifier: Modifier = Modifier,
    sub: String? = null,
    day: String? = null,
    corner: String? = null,
    past: Boolean = false,
    imageUrl: String? = null,
    colors: List<String>? = null,
    accessibilityLabel: String? = null,
    onClick: (() -> Unit)? = null,
) = Text(title, if (onClick != null) modifier.clickable(onClick = onClick) else modifier)

@Composable
fun <T> PosterWall(items: List<T>, key: (T) -> Any, content: @Composable (T, Modifier) -> Unit) =
    Column { items.forEach { content(it, Modifier) } }

@Composable
fun BigPoster(content: @Composable (Modifier) -> Unit) = content(Modifier)
@Composable
fun StaffHomeScreen(store: AppStore, back: (() -> Unit)?) = Staged("Housing")

@Composable
private fun Staged(title: String) =
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { ScreenTitle(title) }
