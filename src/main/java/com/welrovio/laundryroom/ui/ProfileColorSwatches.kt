/*
 * Draws a 34 dp round swatch for each color string in the profile schema, inside a FlowRow the
 * caller supplies. It shares a MutableState with the caller that holds the chosen color. Tapping a
 * swatch writes its string into that state. The border is computed from that state during
 * composition, so the change redraws the row and only swatches equal to the new value get the
 * ink-colored ring.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.welrovio.laundryroom.data.ProfileInfo

private class ProfileColorSwatches(
    private val info: ProfileInfo,
    private val colors: LaundryColors,
    private val color: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        with(scope) {
            info.schema.colors.forEach { swatch ->
                // Keyed by the swatch value so each swatch keeps its own slot
                key(swatch) {
                    // Clip comes before background so the fill is painted inside the circle rather
                    // than as a square.
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .clip(CircleShape)
                            .background(hexColor(swatch))
                            .border(
                                width = if (swatch == color.value) 3.dp else 0.dp,
                                color = if (swatch == color.value) colors.ink else Color.Transparent,
                                shape = CircleShape,
                            )
                            .clickable(role = Role.Button) { color.value = swatch },
                    )
                }
            }
        }
    }
}
