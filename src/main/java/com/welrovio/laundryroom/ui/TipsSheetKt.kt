package com.welrovio.laundryroom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.Fabric
import com.welrovio.laundryroom.data.TipTool

// Fabric picker card: the fabrics in rows of four, then the picked fabric's verdict and text.
@Composable
private fun FabricsTool(tool: TipTool.Fabrics) {
    val colors = Laundry.colors
    // Nothing is picked at first, so the prompt shows until a tile is tapped. The choice lives
    // only as long as this composition.
    var picked by remember { mutableStateOf<Fabric?>(null) }
    ToolCard(tool.title) {
        tool.items.chunked(4).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { fabric ->
                    val selected = fabric == picked
                    Box(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (selected) colors.blueSoft else colors.pane)
                            .border(
                                1.5.dp,
                                if (selected) colors.blue else Color.Transparent,
                                RoundedCornerShape(14.dp),
                            )
                            .clickable(role = Role.Button) { picked = fabric }
                            .semantics {
                                this.selected = selected
                                // The verdict is otherwise shown only by the dot's colour, so its
                                // word is added here for screen readers.
                                contentDescription = "${fabric.label}: ${fabric.verdict.word}"
                            }
                            .padding(horizontal = 4.dp, vertical = 10.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Column(
                            Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Text(fabric.icon, fontSize = 24.sp)
                            Text(
                                fabric.label,
                                color = colors.ink,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center,
                                lineHeight = 14.sp,
                            )
                        }
                        // Verdict dot in the tile's top-right corner, drawn over the centred icon
                        // and label.
                        Box(
                            Modifier
                                .align(Alignment.TopEnd)
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(color(fabric.verdict)),
                        )
                    }
                }
                // Pads a short last row with weighted spacers so its tiles keep the width of a
                // full row. With 6 fabrics, the second row holds 2 tiles and gets 2 spacers, so
                // each tile stays a quarter of the width.
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        // Copied into a local so the null check below can smart-cast it, which a delegated state
        // property does not allow.
        val fabric = picked
        // A minimum height so this line does not collapse below 38dp when the short prompt
        // replaces a verdict.
        Row(
            Modifier.heightIn(min = 38.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            if (fabric == null) {
                Text("Tap a fabric.", color = colors.secondary, fontSize = 14.sp)
            } else {
                val verdictColor = color(fabric.verdict)
                Text(
                    fabric.verdict.word,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(verdictColor.copy(alpha = 0.15f))
                        .padding(horizontal = 10.dp, vertical = 2.dp),
                    color = verdictColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Takes the width left after the verdict pill, so long text wraps beside the pill
                // instead of pushing it off the row.
                Text(
                    fabric.text,
                    modifier = Modifier.weight(1f),
                    color = colors.ink,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
            }
        }
    }
}
