/*
 * Renders the Appearance settings page as a vertical stack: timer style, an optional colour-theme
 * grid, and the app icon section. The theme grid reads the store's appearance data and its
 * themePick to decide which swatch is selected. Each tap, reset or promotion is handed to
 * store.launch, so the change runs asynchronously and the page redraws from the store's updated
 * state. A confirmation dialog, controlled by local remembered state, sits between an admin's tap
 * and making a theme the floor default.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.AppTheme
import com.welrovio.laundryroom.data.Appearance
import com.welrovio.laundryroom.store.AppStore

/**
 * The You tab's Appearance page: the laundry timer's style, the colour theme (outside the demo,
 * when the room offers themes) and the launcher icon.
 */
@Composable
fun AppearancePicker(store: AppStore) {
    TimerStyleSection(store)
    // The theme section is skipped only when isDemo is exactly true, so a null state still shows
    // it. It is also hidden when the room offers no themes.
    if (store.state?.isDemo != true) store.appearance?.takeIf { it.themes.isNotEmpty() }?.let { AppearanceSection(store, it) }
    AppIconSection()
}

@Composable
fun AppearanceSection(store: AppStore, appearance: Appearance) {
    val colors = Laundry.colors
    // current may be null. In that case no swatch is marked, and the caption, admin button and
    // dialog are all suppressed.
    val current = appearance.current(store.themePick)
    // This flag lives only in this composition. The dialog is drawn outside Section, so it does
    // not sit inside the page's layout.
    var confirmDefault by remember { mutableStateOf(false) }

    Section(
        "Appearance",
        if (appearance.mine) "Only you see your choice. It follows you to your other devices."
        else "You're using the floor's theme. Pick another one just for you.",
    ) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // At least two columns, one more for each 140 dp of width.
            val columns = maxOf(2, (maxWidth / 140.dp).toInt())
            // Tiles share the width left after the 10 dp gaps. At 320 dp wide there are 2 columns
            // of (320 − 10) / 2 = 155 dp. At 600 dp there are 4 columns of (600 − 30) / 4 = 142.5
            // dp.
            val width = (maxWidth - 10.dp * (columns - 1)) / columns
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // chunked leaves the last row shorter when the theme count isn't a multiple of
                // columns. Its tiles keep the fixed width rather than stretching.
                for (row in appearance.themes.chunked(columns)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        row.forEach { theme ->
                            ThemeSwatch(
                                theme = theme,
                                isSelected = theme.id == current?.id,
                                isDefault = theme.id == appearance.default,
                                modifier = Modifier.width(width),
                            ) {
                                // Re-tapping your own selected theme does nothing. While following
                                // the floor's theme (mine false), tapping the current swatch still
                                // calls chooseTheme, which records it as a personal pick.
                                if (theme.id != current?.id || !appearance.mine) store.launch {
                                    store.chooseTheme(theme.id)
                                }
                            }
                        }
                    }
                }
            }
        }

        // trim drops the leading space left when the theme has no emoji.
        if (current?.about != null) {
            Text(
                "${current.emoji ?: ""} ${current.name}: ${current.about}".trim(),
                color = colors.secondary,
                fontSize = 13.sp,
            )
        }

        val defaultTheme = appearance.themes.firstOrNull { it.id == appearance.default }
        // Passing null to chooseTheme clears the personal pick. The button only appears if the
        // default id matches a listed theme, so its name can be shown.
        if (appearance.mine && defaultTheme != null) {
            TextButton(onClick = { store.launch { store.chooseTheme(null) } }) {
                Text("Use the floor's theme (${defaultTheme.name})")
            }
        }

        // Admins can make the current theme the floor default, unless it already is.
        if (store.isAdmin && current != null && current.id != appearance.default) {
            TextButton(onClick = { confirmDefault = true }) {
                Text("Make ${current.name} everyone's default")
            }
        }
    }

    // The flag is cleared before launching, so the dialog closes at once while makeThemeDefault
    // runs. The id used is the current theme's id at the time of this composition.
    if (confirmDefault && current != null) ConfirmDialog(
        "Make ${current.name} everyone's default?",
        "People who picked their own theme keep theirs. People who" +
                " aren't logged in and the display screen use the default.",
        "Make default",
        { confirmDefault = false;
            store.launch { store.makeThemeDefault(current.id) }
        },
        { confirmDefault = false },
    )
}

@Composable
private fun ThemeSwatch(
    theme: AppTheme, isSelected: Boolean, isDefault: Boolean,
    modifier: Modifier = Modifier, onClick: () -> Unit,
) {
    val colors = Laundry.colors
    // The accent comes from the theme's palette for the app's present light or dark mode. This
    // keeps the selection border matching how that theme would look right now.
    val accent = theme.colors(colors.isDark).accent
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier
            .height(92.dp)
            .clip(shape)
            // The border is the selection mark, and uses the theme's own accent colour.
            .border(
                if (isSelected) BorderStroke(3.dp, accent)
                else BorderStroke(1.dp, colors.steel.copy(alpha = 0.4f)),
                shape,
            )
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics {
                selected = isSelected
                // Screen readers get the name plus the default marker, mirroring the visible Floor
                // default label. The selected flag pairs with the RadioButton role.
                contentDescription = theme.name + if (isDefault) ", floor default" else ""
            }
    ) {
        // The theme preview is drawn first at half opacity, so the emoji, check mark and name are
        // layered on top of it.
        ThemedBackground(theme, Modifier.alpha(0.5f))
        Text(
            text = theme.emoji ?: "",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(8.dp),
            fontSize = 20.sp,
        )
        // The check mark repeats the thicker border as a second cue, in the same accent colour.
        if (isSelected) {
            Text(
                text = "✓",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp),
                color = accent,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(theme.name, color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            if (isDefault) Text("Floor default", color = colors.secondary, fontSize = 11.sp)
        }
    }
}
