package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.welrovio.laundryroom.data.Machine

// Board card icon: the machine kind's glyph, tinted with the secondary color.
@Composable
internal fun BoardCardIcon(m: Machine, colors: LaundryColors) {
    // Null contentDescription makes accessibility services skip this glyph, and it always draws at
    // 18dp whatever the drawable's own size.
    Icon(
        painter = painterResource(m.kind.glyph),
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = colors.secondary,
    )
}
