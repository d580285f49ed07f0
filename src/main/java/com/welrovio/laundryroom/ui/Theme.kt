/*
 * Builds fixed light and dark palettes and installs them as the app's Material 3 theme.
 * LaundryTheme picks one palette from the system dark-mode setting and maps its named colours onto
 * Material colour roles. It then wraps the content in MaterialTheme. The same palette is also
 * published through LocalLaundryColors, which gives composables colours that have no Material
 * role, and the palette's ink becomes LocalContentColor.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The arguments are positional, so their order must match the LaundryColors constructor; only
 * isDark is named.
 */
private val LightLaundry = LaundryColors(
    Color(0xFF2457C5), Color(0xFFDCE5F8), Color(0xFFC8372D), Color(0xFFF6DEDB),
    Color(0xFF1F2D36), Color(0xFFA9B5BB),
    Color(0xFFE3EBED), Color(0xFF3BA7A0), Color(0xFFC96F12), Color(0xFF23884C), Color(0xFF1D7A4A), Color(0xFF8F5600), Color(0xFF55646D),
    Color.White,
    Color(0xA6FFFFFF), Color(0xCCFFFFFF), Color(0xFFE6EEF2), Color(0xFFF6F8F8),
    isDark = false
)

/**
 * The dark counterpart of LightLaundry; isDark = true lets readers of the palette branch on mode
 * without querying the system again.
 */
private val DarkLaundry = LaundryColors(
    Color(0xFF6C95F2), Color(0xFF1F2C4A), Color(0xFFE2594E), Color(0xFF3A2423),
    Color(0xFFE4EBEE), Color(0xFF4A5961),
    Color(0xFF22313A), Color(0xFF2F8F8A), Color(0xFFF0A04B), Color(0xFF4CC38A), Color(0xFF5FCB92), Color(0xFFEBB65A), Color(0xFF9DABB3),
    Color(0xFF0B1116),
    Color(0x14FFFFFF), Color(0x24FFFFFF), Color(0xFF0E151A), Color(0xFF17232C),
    isDark = true
)

/**
 * A static local recomposes the whole provided subtree when its value changes instead of tracking
 * readers; the LightLaundry default means reads outside LaundryTheme get the light palette rather
 * than failing.
 */
val LocalLaundryColors = staticCompositionLocalOf { LightLaundry }

/** M3 roles derived from LaundryColors; the LaundryColors and the content colour are provided
 *  to the content as well. */
@Composable
fun LaundryTheme(content: @Composable () -> Unit) {
    // This follows the device setting only; there is no in-app override here.
    val dark = isSystemInDarkTheme()
    val c = if (dark) DarkLaundry else LightLaundry
    // Both branches map the same roles from the palette. Only outline and the surfaceContainer
    // tiers use literal colours, because LaundryColors has no fields for them. Roles not listed
    // keep the library defaults.
    val scheme = if (dark) darkColorScheme(
        primary = c.blue, onPrimary = c.onAccent, primaryContainer = c.blueSoft,
        onPrimaryContainer = c.ink, secondary = c.teal, onSecondary = c.onAccent,
        secondaryContainer = c.blueSoft, onSecondaryContainer = c.ink, tertiary = c.teal,
        background = c.bgTop, onBackground = c.ink, surface = c.bgBottom, onSurface = c.ink,
        surfaceVariant = c.pane, onSurfaceVariant = c.secondary, error = c.red, onError = c.onAccent,
        outline = Color(0xFF6B7B84), outlineVariant = c.steel,
        surfaceContainer = Color(0xFF1B2932),
        surfaceContainerHigh = Color(0xFF22313A), surfaceContainerHighest = Color(0xFF2A3B45),
        surfaceContainerLow = Color(0xFF17232C), surfaceContainerLowest = Color(0xFF0E151A)
    ) else lightColorScheme(
        primary = c.blue, onPrimary = c.onAccent, primaryContainer = c.blueSoft,
        onPrimaryContainer = c.ink, secondary = c.teal, onSecondary = c.onAccent,
        secondaryContainer = c.blueSoft, onSecondaryContainer = c.ink, tertiary = c.teal,
        background = c.bgTop, onBackground = c.ink, surface = c.bgBottom, onSurface = c.ink,
        surfaceVariant = c.pane, onSurfaceVariant = c.secondary, error = c.red, onError = c.onAccent,
        outline = Color(0xFF7D8B93), outlineVariant = c.steel,
        surfaceContainer = Color(0xFFEFF3F5),
        surfaceContainerHigh = Color(0xFFE9EFF2), surfaceContainerHighest = Color(0xFFE3EBED),
        surfaceContainerLow = Color(0xFFF6F8F8), surfaceContainerLowest = Color(0xFFFFFFFF)
    )
    MaterialTheme(colorScheme = scheme) {
        // Providing inside MaterialTheme lets content read both the Material scheme and the
        // palette.
        CompositionLocalProvider(LocalLaundryColors provides c, LocalContentColor provides c.ink, content = content)
    }
}
