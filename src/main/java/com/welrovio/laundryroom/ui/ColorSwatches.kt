/*
 * Draws one round, tappable swatch for each color in the profile schema inside a flow row. The
 * selected color lives in a caller-owned mutable state: tapping a swatch writes its color string
 * there, which recomposes the row and moves the ink ring to the matching swatch.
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.welrovio.laundryroom.data.ProfileInfo

class ColorSwatches(
  private val info: ProfileInfo,
  private val colors: LaundryColors,
  private val colorState: MutableState<String>,
) {
  @Composable
  fun FlowRowScope.Content() {
    info.schema.colors.forEach { color ->
      key(color) {
        Box(
          modifier =
            Modifier.size(34.dp)
              .clip(CircleShape)
              .background(hexColor(color))
              .border(
                // The selected swatch gets a ring in the ink color.
                if (color == colorState.value) 3.dp else 0.dp,
                colors.ink,
                CircleShape,
              )
              .clickable(role = Role.Button) { colorState.value = color }
        )
      }
    }
  }
}
