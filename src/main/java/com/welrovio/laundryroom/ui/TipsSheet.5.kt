package com.welrovio.laundryroom.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

// Icons drawn as ink-line strokes in theme colors.

@Composable
fun Cup(percent: Int) {
    val ink = Laundry.colors.ink
    val fill = Laundry.colors.blue
    Canvas(Modifier.size(34.dp, 40.dp)) {
        val w = size.width / 60f; val h = size.height / 62f
        // Maps 60x62 design units onto the canvas.
        fun p(x: Float, y: Float) = Offset(x * w, y * h)
        val bell = Path().apply {
            moveTo(p(12f, 8f).x, p(12f, 8f).y); lineTo(p(48f, 8f).x, p(48f, 8f).y)
            lineTo(p(44f, 58f).x, p(44f, 58f).y); lineTo(p(16f, 58f).x, p(16f, 58f).y); close()
        }
        // The fill rises at most 46 units up from the base at y=58. For example, 50 gives a height
        // of 23, so the top sits at y=35.
        val fillHeight = percent.coerceAtMost(100) / 100f * 46f
        val fillTop = 58f - fillHeight
        // The rectangle spans the full 60-unit width, and the clip trims it to the tapered bell.
        clipPath(bell) {
            drawRect(fill.copy(alpha = 0.55f), topLeft = p(0f, fillTop), size = Size(60f * w, fillHeight * h))
        }
        // The outline is drawn after the fill so the ink stays on top.
        drawPath(bell, ink, style = Stroke(width = 2.4f * w, join = StrokeJoin.Round))
        for (lvl in listOf(40, 60, 80)) {
            // The tick marks use the same 46-unit scale as the fill, so 40 lands at y=39.6.
            val y = 58f - 46f * (lvl / 100f)
            drawLine(ink.copy(alpha = 0.5f), p(40f, y), p(46f, y), strokeWidth = 1.6f * w)
        }
    }
}

@Composable
fun Pod() {
    val blue = Laundry.colors.blue
    Canvas(Modifier.size(26.dp)) {
        val w = size.width / 28f
        drawCircle(Laundry.colors.blueSoft, 11f * w, Offset(14f * w, 14f * w))
        drawCircle(blue, 11f * w, Offset(14f * w, 14f * w), style = Stroke(2f * w))
        val broken = Path().apply {
            moveTo(6f * w, 15f * w); cubicTo(9f * w, 10f * w, 15f * w, 9f * w, 19f * w, 13f * w)
        }
        val rest = Path().apply {
            moveTo(9f * w, 20f * w); cubicTo(13f * w, 21f * w, 17f * w, 20f * w, 20f * w, 16f * w)
        }
        drawPath(broken, Laundry.colors.good, style = Stroke(2.4f * w, cap = StrokeCap.Round))
        drawPath(rest, Laundry.colors.amber, style = Stroke(2.4f * w, cap = StrokeCap.Round))
    }
}

// ── care symbols ──────────────────────────────────────────────

private fun dotsAt(n: Int, y: Float = 20f): List<Offset> =
    List(n) { Offset(20f + (it - (n - 1) / 2f) * 6f, y) }

@Composable
private fun CareSymbol(s: String, modifier: Modifier) {
    val ink = Laundry.colors.ink
    // Unknown keys fall back to "wash40".
    val sym = SYMBOLS[s] ?: SYMBOLS.getValue("wash40")
    // Parsing reruns only when the path string changes.
    val path = remember(sym.path) { PathParser().parsePathString(sym.path).toPath() }
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Symbol paths are authored on a 40x40 grid.
            val scale = size.width / 40f
            // Stroke widths, radii and dot offsets below are in grid units and scale with the
            // symbol.
            withTransform({ scale(scale, scale, Offset.Zero) }) {
                drawPath(path, ink, style = Stroke(2.2f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                if (sym.circle) drawCircle(ink, 11f, Offset(20f, 20f), style = Stroke(2.2f))
                for (d in sym.dots) drawCircle(ink, 1.9f, d)
            }
        }
        // The number is drawn outside the Canvas, so the grid scale does not apply to it.
        sym.number?.let { BoxNumber(it, sym.numberY) }
    }
}
