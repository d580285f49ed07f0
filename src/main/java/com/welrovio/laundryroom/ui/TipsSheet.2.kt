package com.welrovio.laundryroom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A generic composable that lays out a row of selectable segment buttons, each showing a label
// and reporting its item when tapped.
@Composable
private fun <T> Segments(
    items: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
) {
    val c = Laundry.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Selection is by equality: if selected is not in items nothing is highlighted, and equal
        // duplicates are all highlighted. An empty list leaves an empty row.
        items.forEach { item ->
            val isSelected = item == selected
            // Clip comes before background and border so both follow the pill shape, and clickable
            // comes before padding so the whole pill is tappable. The RadioButton role plus the
            // selected flag let accessibility services announce one choice of a group.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 42.dp)
                    .clip(CircleShape)
                    .background(if (isSelected) c.blueSoft else c.pane)
                    .border(
                        width = 1.5.dp,
                        color = if (isSelected) c.blue else c.secondary.copy(alpha = 0.25f),
                        shape = CircleShape,
                    )
                    .clickable(role = Role.RadioButton) { onSelect(item) }
                    .semantics { this.selected = isSelected }
                    .padding(horizontal = 6.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Height is only bounded below, so a label that wraps grows the pill past 42dp.
                Text(
                    text = label(item),
                    color = if (isSelected) c.blue else c.secondary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp,
                )
            }
        }
    }
}
