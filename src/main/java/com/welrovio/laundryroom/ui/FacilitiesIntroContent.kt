package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** A short introduction to the facility screens; mentions usage only when that module is on. */
@Composable
internal fun ColumnScope.FacilitiesIntroContent(colors: LaundryColors, flags: Map<String, Boolean>) {
    Text("🛠️ Facilities on every floor", color = colors.ink,
        fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    // Only an explicit true adds usage. A missing key or false gives the shorter text. Both
    // versions keep the privacy note.
    val rest = if (flags["usage"] == true) "How machines are doing, maintenance and usage. Never who uses them."
               else "How machines are doing and maintenance. Never who uses them."
    Text(rest, color = colors.secondary, fontSize = 13.sp)
}
