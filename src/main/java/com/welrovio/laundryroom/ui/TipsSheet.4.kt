package com.welrovio.laundryroom.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.TipTool

private fun readDoseInt(state: MutableIntState): Int = state.intValue

private fun readDoseMix(state: MutableState<TipTool.Dose.Mix>): TipTool.Dose.Mix = state.value

private fun readDoseSoil(state: MutableState<TipTool.Dose.Soil>): TipTool.Dose.Soil = state.value

/** Common outline tile: art box, title and subtitle, read out as one description. */
@Composable
private fun OutTile(
    modifier: Modifier,
    title: String,
    subtitle: String,
    content: @Composable () -> Unit,
) {
    val c = Laundry.colors
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(c.pane)
            .padding(horizontal = 8.dp, vertical = 12.dp)
            .clearAndSetSemantics { contentDescription = "$title $subtitle" },
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Fixed-size art box
        Box(Modifier.size(64.dp, 40.dp), contentAlignment = Alignment.Center) { content() }
        Text(title, color = c.ink, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        Text(subtitle, color = c.secondary, fontSize = 13.sp)
    }
}

@Composable
private fun Drum(fill: Double, level: Double, isRed: Boolean, drumSize: Dp) {
    val c = Laundry.colors
    Canvas(Modifier.size(drumSize)) {
        // Drawn on a 100x100 grid scaled to the canvas width
        val s = size.width / 100f
        val center = Offset(50 * s, 50 * s)
        drawCircle(c.glass, 38 * s, center)
        val clip = Path().apply { addOval(Rect(center, 38 * s)) }
        val chamberTop = 88.0
        // Water surface runs from y=88 when empty to y=12 when full (88 − 76); fill = 0.5 puts it
        // at 50. Fill is capped at 1.0, but nothing stops negative values.
        val waterY = (chamberTop - fill.coerceAtMost(1.0) * 76.0).toFloat() * s
        // The wave shape fills down to the bottom edge; clipping to the radius-38 glass circle
        // keeps water inside the drum.
        clipPath(clip) {
            val wave = Path().apply {
                moveTo(0f, waterY)
                var x = 0f
                // Each pass draws one 50-unit wave, a crest then a trough 7 units high, so two
                // passes cover the 100-unit width.
                while (x < 100 * s) {
                    quadraticTo(x + 12.5f * s, waterY - 7 * s, x + 25 * s, waterY)
                    quadraticTo(x + 37.5f * s, waterY + 7 * s, x + 50 * s, waterY)
                    x += 50 * s
                }
                lineTo(100 * s, 100 * s); lineTo(0f, 100 * s); close()
            }
            drawPath(wave, if (isRed) c.red.copy(alpha = 0.75f) else c.blue.copy(alpha = 0.75f))
        }
        // Level is not capped, so the dashed mark can sit outside the chamber span.
        val levelY = (chamberTop - level * 76.0).toFloat() * s
        drawLine(
            c.ink.copy(alpha = 0.45f),
            Offset(20 * s, levelY), Offset(80 * s, levelY),
            strokeWidth = 1.6f * s,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4 * s, 3 * s)),
        )
        // The rim is drawn last so it covers the water's edge. A 9-wide stroke at 43.5 spans 39 to
        // 48, just outside the glass.
        drawCircle(c.steel, 43.5f * s, center, style = Stroke(width = 9 * s))
    }
}
