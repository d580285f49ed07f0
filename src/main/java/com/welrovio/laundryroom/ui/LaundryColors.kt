package com.welrovio.laundryroom.ui

import androidx.compose.ui.graphics.Color

// Full colour set for one skin of the app; [isDark] marks a dark skin.
data class LaundryColors(
    val blue: Color,
    val blueSoft: Color,
    val red: Color,
    val redSoft: Color,
    val ink: Color,
    val steel: Color,
    val pane: Color,
    val teal: Color,
    val orange: Color,
    val green: Color,
    val good: Color,
    val amber: Color,
    val secondary: Color,
    val onAccent: Color,
    val glass: Color,
    val glassBorder: Color,
    val bgTop: Color,
    val bgBottom: Color,
    val isDark: Boolean,
    /** Fainter than [secondary]: small print, and arrows that lead nowhere. */
    val tertiary: Color = secondary.copy(alpha = 0.7f),
)
