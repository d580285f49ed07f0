package com.welrovio.laundryroom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import com.welrovio.laundryroom.store.AppStore

/**
 * The full-screen background behind everything: the theme the user picked, or a plain
 * top-to-bottom gradient when there is none.
 */
@Composable
fun AppBackground() {
    val store = AppStore.get(LocalContext.current)
    // The pending pick, resolved against the current appearance.
    val theme = store.theme
    if (theme != null) {
        ThemedBackground(theme)
    } else {
        val colors = Laundry.colors
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(colors.bgTop, colors.bgBottom))))
    }
}
