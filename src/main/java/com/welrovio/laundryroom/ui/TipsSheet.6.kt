package com.welrovio.laundryroom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.CareLabel
import com.welrovio.laundryroom.data.TipTool
import com.welrovio.laundryroom.data.Verdict

@Composable
private fun BoxNumber(text: String, y: Float) {
    val colors = Laundry.colors
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Font size is 27% of the box width and the offset is a fraction of it: a 100dp box with y
        // = 0.1 gives 27sp text shifted 10dp.
        val w = maxWidth
        Text(
            text,
            modifier = Modifier.offset(y = w * y),  // vertical shift scales with the box width
            color = colors.ink,
            fontSize = (w.value * 0.27f).sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

@Composable
private fun color(v: Verdict): Color = when (v) {
    Verdict.Good -> Laundry.colors.good
    Verdict.Warn -> Laundry.colors.amber
    Verdict.Bad -> Laundry.colors.red
}

/** A grid of care symbols, four per row; tapping one selects it and shows its text below. */
@Composable
private fun LabelsTool(labels: TipTool.Labels) {
    val c = Laundry.colors
    // Plain remember loses the selection on configuration change. Tapping the selected symbol
    // again keeps it selected, so nothing ever clears it.
    var selected by remember { mutableStateOf<CareLabel?>(null) }

    ToolCard(labels.title) {
        // An empty symbol list draws no rows, only the prompt.
        labels.symbols.chunked(4).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { symbol ->
                    val isSelected = symbol == selected
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (isSelected) c.blueSoft else c.pane)
                            .border(
                                1.5.dp,
                                if (isSelected) c.blue else Color.Transparent,
                                RoundedCornerShape(14.dp),
                            )
                            .clickable(role = Role.Button) { selected = symbol }
                            .clearAndSetSemantics {
                                // Clearing semantics hides the drawn symbol from accessibility
                                // services, so the label text is the only thing announced.
                                contentDescription = symbol.text
                                // The explicit receiver is required because a bare `selected` here
                                // would resolve to the local state variable instead of the
                                // semantics property.
                                this.selected = isSelected
                            }
                            .padding(8.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        CareSymbol(symbol.key, Modifier.fillMaxSize())
                    }
                }
                // keep a short final row's cells the same width as full rows
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        // The minimum height keeps the card from shrinking when the prompt is replaced by a short
        // label.
        Text(
            text = selected?.text ?: "Tap a symbol.",
            modifier = Modifier.heightIn(min = 38.dp),
            color = if (selected != null) c.ink else c.secondary,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
    }
}
