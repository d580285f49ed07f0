/*
 * Build staging, not app code: each screen here stands in, with its title only, for a screen whose
 * files are not yet in the build (README, "Left out of the build"). The issue that joins a screen
 * deletes its stand-in here, and the folder goes with the last one.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.welrovio.laundryroom.store.AppStore

/** The admins' moderation page (ui/Moderation.kt), which needs the board's posts: its title only. */
@Composable
fun AdminModerationScreen(store: AppStore, onBack: () -> Unit) = Staged("Moderation")

@Composable
private fun Staged(title: String) =
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { ScreenTitle(title) }
