/*
 * Renders a wrapping grid of launcher-icon choices from AppIcons.ALL and keeps the chosen key in
 * local Compose state, seeded from AppIcons.current. A tap calls AppIcons.choose, and the
 * highlighted key changes only when that call returns true. Each tile's fill, border width, label
 * weight and accessibility state all come from whether its key equals the current one.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.services.AppIcons

/** The app-icon picker: a row of the available launcher icons. Tapping one switches the
 *  launcher icon. */
@Composable
fun AppIconSection() {
    val colors = Laundry.colors
    val context = LocalContext.current
    // remember has no keys, so AppIcons.current is read only on first composition; after that,
    // only the onClick below changes this value.
    var current by remember { mutableStateOf(AppIcons.current(context)) }

    Section(
        title = "App icon",
        footnote = "The icon on your home screen. It can take a moment to change, and some home screens move it."
    ) {
        // Tiles have a fixed 92dp width, so FlowRow wraps them onto new rows when space runs out,
        // with 8dp gaps in both directions.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            AppIcons.ALL.forEach { icon ->
                val selected = icon.key == current
                Surface(
                    onClick = {
                        if (!selected && AppIcons.choose(context, icon.key)) current = icon.key
                    },
                    shape = RoundedCornerShape(18.dp),
                    color = if (selected) colors.blueSoft else colors.glass,
                    border = BorderStroke(
                        if (selected) 2.dp else 1.5.dp,
                        if (selected) colors.blue else colors.glassBorder
                    ),
                    modifier = Modifier.semantics { this.selected = selected; role = Role.RadioButton }
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier
                            .width(92.dp)
                            .padding(horizontal = 6.dp, vertical = 10.dp)
                    ) {
                        // The description is null because the label Text below already names the
                        // entry.
                        Image(
                            painter = painterResource(icon.preview),
                            contentDescription = null,
                            modifier = Modifier.size(56.dp).clip(RoundedCornerShape(14.dp))
                        )
                        // maxLines = 2 caps tile height for long labels, and the centred alignment
                        // keeps wrapped lines under the image.
                        Text(
                            text = icon.label,
                            color = colors.ink,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            maxLines = 2
                        )
                    }
                }
            }
        }
    }
}
