/*
 * Draws a full-size themed background: a base colour fill, optionally overlaid with a tiled
 * pattern image tinted in the theme's ink colour. The tile size in pixels is derived from the
 * pattern's design size, the caller's scale and screen density. Loading is started in a
 * LaunchedEffect, while Patterns.image is read during composition. Whenever that returns null,
 * only the base colour is drawn.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import com.welrovio.laundryroom.data.AppTheme
import com.welrovio.laundryroom.store.AppConfig
import com.welrovio.laundryroom.store.AppStore

/**
 * Paints a theme's repeating pattern over a flat base colour, at the theme's dark/light
 * opacity. Solid themes (pattern == null) get only the base colour.
 */
@Composable
fun ThemedBackground(theme: AppTheme, modifier: Modifier = Modifier, scale: Float = 1f) {
    val c = Laundry.colors
    val ctx = LocalContext.current
    val density = LocalDensity.current
    val colors = theme.colors(c.isDark)
    val pattern = theme.pattern
    // Pattern cell size in px: the clamped design size, scaled by `scale` and screen density.
    val px = if (pattern == null) 0
        else (pattern.size.coerceIn(80.0, 900.0) * scale * density.density).toInt().coerceIn(120, 1600)
    // As an example, size 1000 clamps to 900 and becomes 1800 px at density 2, then clamps to
    // 1600. Size 50 clamps to 80 and becomes 80 px at density 1, then rises to 120.
    if (pattern != null) {
        // Falls back to the default server when none is stored.
        val url = AppStore.get(ctx).serverUrl ?: AppConfig.DEFAULT_SERVER
        // A new theme id, pattern version or tile size restarts the load. The application context
        // keeps the load from holding the Activity.
        LaunchedEffect(theme.id, pattern.v, px) { Patterns.load(ctx.applicationContext, url, theme, px) }
    }
    val img = if (pattern != null) Patterns.image(theme, px) else null
    // Picks the opacity for the current mode. A solid theme gets 0, which skips the overlay.
    val op = pattern?.let { (if (c.isDark) it.opacityDark else it.opacityLight).toFloat() } ?: 0f
    Box(modifier.fillMaxSize().drawBehind {
        // The base is drawn first so the semi-transparent pattern blends over it.
        drawRect(colors.bg)
        if (img != null && op > 0f) {
            // SrcIn keeps the image's alpha but replaces its colour with ink, so the pattern shows
            // as ink-coloured shapes repeated on both axes.
            drawRect(
                brush = ShaderBrush(ImageShader(img, TileMode.Repeated, TileMode.Repeated)),
                alpha = op,
                colorFilter = ColorFilter.tint(colors.ink, BlendMode.SrcIn)
            )
        }
    })
}
