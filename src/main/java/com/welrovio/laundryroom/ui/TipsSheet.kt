/*
 * Shows a machine's laundry tips in a modal bottom sheet and draws the interactive tool cards
 * inside it. TipsSheet resolves the laundry facility from the app store and passes the tip set,
 * machine, media client, colors, hack count and an optional open-hacks callback to
 * TipsSheetContent. TipToolView sends each TipTool variant to its own card, and every card is
 * wrapped in ToolCard. DoseTool keeps the mix, soil and item count in remembered state and
 * recomputes a DoseResult on each recomposition, then draws it with Drum, Cup and Pod. The label
 * and fabric tools each keep one selected entry and lay their options out in rows of four, with
 * CareSymbol drawing glyphs from path strings on a 40x40 grid.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.ApiClient
import com.welrovio.laundryroom.data.CareLabel
import com.welrovio.laundryroom.data.DoseResult
import com.welrovio.laundryroom.data.Fabric
import com.welrovio.laundryroom.data.HackFilter
import com.welrovio.laundryroom.data.Machine
import com.welrovio.laundryroom.data.QuickTip
import com.welrovio.laundryroom.data.TipSet
import com.welrovio.laundryroom.data.TipTool
import com.welrovio.laundryroom.data.Verdict
import com.welrovio.laundryroom.services.rememberMedia
import com.welrovio.laundryroom.store.AppStore
import kotlin.math.roundToInt

/**
 * The laundry tips and tools sheet a machine's Tips button opens: the set's tools and quick tips,
 * and a link to all the laundry room's hacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TipsSheet(machine: Machine, set: TipSet, onDismiss: () -> Unit) {
    // store.state can be null, and the safe call on the next line then leaves laundry null, the
    // same as when no facility has isLaundry set.
    val store = AppStore.get(LocalContext.current)
    val colors = Laundry.colors
    // The laundry room's hacks, which the sheet's last button opens.
    val laundry = store.state?.facilityList?.firstOrNull { it.isLaundry }
    // skipPartiallyExpanded = true makes the sheet open straight to full height instead of
    // stopping at the half-expanded position first.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.pane,
    ) {
        // Positional arguments in order are set, machine, media client, colors, hack count and
        // callback. Without a laundry facility the count is 0 and the callback is null. Otherwise
        // the callback opens the hacks filtered to that facility's id.
        TipsSheetContent(
            set, machine, store.mediaApi, colors, laundry?.hacks ?: 0,
            laundry?.let { f -> { store.openHacks(HackFilter.Facility(f.id)) } }, onDismiss,
        )
    }
}

@Composable
fun TipToolView(tool: TipTool) {
    // Each TipTool subtype maps to exactly one card here, so a new subtype needs its own branch.
    when (tool) {
        is TipTool.Dose -> DoseTool(tool)
        is TipTool.Labels -> LabelsTool(tool)
        is TipTool.Fabrics -> FabricsTool(tool)
    }
}

@Composable
private fun ToolCard(title: String, content: @Composable () -> Unit) {
    val colors = Laundry.colors
    // Modifier order matters here: clip comes before background so the glass color fills only the
    // rounded shape, and padding comes last so it falls inside the colored area.
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(colors.glass)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The heading semantics lets screen reader users jump from card to card by heading.
        Text(title,
            color = colors.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.semantics { heading() })
        // The slot runs inside this Column, so each top-level child of a card gets the 12dp
        // spacing.
        content()
    }
}

// Care-label glyph path data.
private const val TUB =
    "M4 13c2.5-3 5-3 7.5 0s5 3 7.5 0 5-3 7.5 0 5 3 7.5 0M6.5 14.5 9 31h22l2.5-16.5"
private const val SQUARE = "M8 5h24a3 3 0 0 1 3 3v24a3 3 0 0 1-3 3H8a3 3 0 0 1-3-3V8a3 3 0 0 1 3-3Z"
/**
 * Each shared piece begins with a move command, so joining pieces (as TUB + CROSS does below)
 * yields one path with separate subpaths.
 */
private const val CROSS = "M5 5l30 30M35 5 5 35"

/** The care-label symbols by key; [CareSymbol] draws an unknown key as "wash40". */
private val SYMBOLS = mapOf(
    "wash30" to Symbol(TUB, number = "30"),
    "wash40" to Symbol(TUB, number = "40"),
    "wash60" to Symbol(TUB, number = "60"),
    "gentle" to Symbol(
        "M4 10c2.5-3 5-3 7.5 0s5 3 7.5 0 5-3 7.5 0 5 3 7.5 0M6.5 11.5 8.6 26h22.8l2.1-14.5M7 31h26M7 35h26",
        number = "40", numberY = 0.02f),
    "handwash" to Symbol(
        "$TUB" +
            "M15 25v-6.5a1.4 1.4 0 0 1 2.8 0V24m0-7a1.4 1.4 0 0 1 2.8 0v7m0-6a1.4 1.4 0 0 1 2.8 0v6.5m0-4.5a1.4 1.4 0 0 1 2.8 0V26c0 2.5-2 4-4.5 4h-1.5c-2 0-3.2-1-4.2-2.6L13 25",
    ),
    "nowash" to Symbol(TUB + CROSS),
    "nobleach" to Symbol(
        "M20 5 36 33H4ZM5 5l30 30M35 5 5 35"),
    "tumble1" to Symbol(SQUARE, circle = true, dots = dotsAt(1)),
    "tumble2" to Symbol(SQUARE, circle = true, dots = dotsAt(2)),
    "notumble" to Symbol(SQUARE + CROSS, circle = true),
    "iron" to Symbol(
        "M5 29h29l-1.6-8.5A6 6 0 0 0 26.5 15H14c-2.4 0-4 1.3-4.7 3.6ZM14 15v-3.5h13",
        dots = dotsAt(2, 23f)),
)

/**
 * A care-label glyph on the 40x40 grid: its path, the temperature printed in it ([number]) and how
 * far below the middle that number sits ([numberY], a share of the width), the [circle] of a
 * tumble-dry square, and its dots.
 */
private class Symbol(
    val path: String,
    val number: String? = null,
    val numberY: Float = 0.08f,
    val circle: Boolean = false,
    val dots: List<Offset> = emptyList(),
)

// A generic composable that lays out a row of selectable segment buttons, each showing a label
// and reporting its item when tapped.
@Composable
private fun <T> Segments(
    items: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
) {
    // Selection is compared with ==, so if the list holds two equal items, both render as
    // selected.
    val c = Laundry.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives every segment the same width whatever its label length, and long labels
        // wrap inside their pill instead of widening it.
        items.forEach { item ->
            val isSelected = item == selected
            // clip precedes clickable so the ripple stays inside the pill, and padding comes last
            // so the whole pill is the touch target. The RadioButton role plus the selected flag
            // make screen readers announce the segments as a choice group.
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

/** Detergent dose tool: drum load, item count, soil level and the resulting dose. */
@Composable
private fun DoseTool(dose: TipTool.Dose) {
    val colors = Laundry.colors

    // coerceIn clamps the default into 1..maxItems: a default of 0 becomes 1, and 50 with maxItems
    // 30 becomes 30. coerceIn throws if maxItems is below 1. These remembered values have no key,
    // so a different dose passed to the same call site keeps the old selections.
    val itemsState = remember { mutableIntStateOf(dose.defaultItems.coerceIn(1, dose.maxItems)) }
    // The second mix is the default, or the first when there is only one. An empty list throws at
    // mixes[0]. The soils on the next line follow the same rule.
    val mixState = remember { mutableStateOf(dose.mixes.getOrElse(1) { dose.mixes[0] }) }
    val soilState = remember { mutableStateOf(dose.soils.getOrElse(1) { dose.soils[0] }) }
    // Reading the state values during composition subscribes this composable, so any write from a
    // segment or the slider recomposes it.
    val soil = soilState.value; val mix = mixState.value
    val items = itemsState.intValue

    // The result is recomputed on every recomposition and is the only source for the drum, the
    // count, the load badge, the slider's spoken state and both output tiles.
    val result = DoseResult.compute(dose, items, mix, soil)

    ToolCard(dose.title) {
        // ── Segment 1: what you're washing ──
        Segments(
            dose.mixes, mix, { listOfNotNull(it.icon, it.label).joinToString(" ") },
            { mixState.value = it },
        )
        // The negative offset pulls the hint up into the card's 12dp gap so it sits closer to the
        // segments it explains.
        dose.hint?.let { h ->
            Text(
                h,
                color = colors.secondary,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                modifier = Modifier.offset(y = (-4).dp),
            )
        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The water level comes from result.fill and turns red only on an Over load. The
            // dashed marker line is drawn at dose.handFlat.
            Drum(fill = result.fill, level = dose.handFlat, isRed = result.load == DoseResult.Load.Over, drumSize = 104.dp)
            // The text column takes all the width the fixed 104dp drum leaves.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.Bottom) {
                    // This shows the computed result.items rather than the raw slider value.
                    Text(result.items.toString(), fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, color = colors.ink)
                    Text(
                        if (result.items == 1) " item" else " items",
                        fontSize = 15.sp,
                        color = colors.secondary,
                        modifier = Modifier.padding(bottom = 6.dp),
                    )
                }
                Text(result.kgLine(dose.capacityKg), fontSize = 14.sp, color = colors.secondary)
                // Over is red, Full is amber, and any other load is shown in the good color. The
                // badge background reuses that color at 14% alpha.
                val lc = when (result.load) {
                    DoseResult.Load.Over -> colors.red; DoseResult.Load.Full -> colors.amber; else -> colors.good
                }
                Text(
                    result.load.text,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = lc,
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(lc.copy(.14f))
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                )
            }
        }

        // ── Segment 2: how many items ──
        Slider(items.toFloat(), { itemsState.intValue = it.roundToInt().coerceIn(1, dose.maxItems) },
            valueRange = 1f..dose.maxItems.toFloat(), modifier = Modifier.semantics {
                // The slider's onValueChange rounds the float and clamps it to 1..maxItems, so 7.6
                // becomes 8 and the count always stays a whole number in range.
                contentDescription = "How many clothes"
                // With 12 items, 3.46 kg, 60 ml and 1 pod, this reads "12 items, about 3.5 kilos,
                // 60 millilitres or 1 pod". format uses the default locale, so the decimal
                // separator can be a comma.
                stateDescription = "${result.items} items, about ${"%.1f".format(result.kg)} kilos, " +
                    "${result.ml} millilitres or ${result.pods} pod${if (result.pods == 1) "" else "s"}"
            },
            colors = SliderDefaults.colors(thumbColor = colors.blue, activeTrackColor = colors.blue,
                inactiveTrackColor = colors.secondary.copy(.25f), activeTickColor = Color.Transparent, inactiveTickColor = Color.Transparent))

        // ── Segment 3: dirt level ──
        Segments(dose.soils, soil, { it.label }, { soilState.value = it })

        // The two tiles split the row equally, and the "or" between them takes only its own width.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The ml figure goes to Cup as a percent of its fill height, so 60 ml fills up to the
            // 60 tick.
            OutTile(Modifier.weight(1f), "${result.ml} ml", "liquid") { mlContent(result) }
            Text(
                "or",
                fontSize = 13.sp,
                color = colors.secondary,
            )
            // The unit switches between "pod" and "pods" on a count of exactly 1.
            OutTile(Modifier.weight(1f), result.pods.toString(), if (result.pods == 1) "pod" else "pods") { podsContent(result) }
        }
        dose.note?.let { Text(it, fontSize = 12.sp, color = colors.secondary, lineHeight = 16.sp) }
    }
}

/** The dose in a measuring cup marked at 40, 60 and 80 ml. */
@Composable
private fun mlContent(result: DoseResult) = Cup(result.ml)

/** One pod drawn for each pod the load takes. */
@Composable
private fun podsContent(result: DoseResult) = Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
    // A count of 0 or less draws nothing. The art box is 64dp wide, so two 26dp pods with their
    // 4dp gap (56dp) fit, while a third would run past that width.
    repeat(result.pods) { Pod() }
}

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
    // clearAndSetSemantics drops the children's own semantics, so the tile is read once as, for
    // example, "60 ml liquid".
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
        // maxLines = 1 keeps the big figure on one line so both tiles stay the same height.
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
        // The 38-unit glass circle around this centre spans y 12 to 88, which is the range the
        // fill maps onto.
        val center = Offset(50 * s, 50 * s)
        drawCircle(c.glass, 38 * s, center)
        // The water is clipped to the same oval as the glass circle, so the wave never shows
        // outside it.
        val clip = Path().apply { addOval(Rect(center, 38 * s)) }
        val chamberTop = 88.0
        // Fill 0 puts the water at y 88 (empty) and 1 at y 12 (full), while 0.5 gives 88 - 38 =
        // 50, the centre. Values above 1 are capped, and values below 0 are not.
        val waterY = (chamberTop - fill.coerceAtMost(1.0) * 76.0).toFloat() * s
        clipPath(clip) {
            // Each pass adds one crest 7 units above the water line and one trough 7 units below
            // across 50 units, so two passes cover the full 100-unit width.
            val wave = Path().apply {
                moveTo(0f, waterY)
                var x = 0f
                while (x < 100 * s) {
                    quadraticTo(x + 12.5f * s, waterY - 7 * s, x + 25 * s, waterY)
                    quadraticTo(x + 37.5f * s, waterY + 7 * s, x + 50 * s, waterY)
                    x += 50 * s
                }
                // The path closes down to the bottom corners, and the oval clip then trims it to
                // the drum.
                lineTo(100 * s, 100 * s); lineTo(0f, 100 * s); close()
            }
            drawPath(wave, if (isRed) c.red.copy(alpha = 0.75f) else c.blue.copy(alpha = 0.75f))
        }
        // The level marker uses the same 88/76 mapping as the water but is not capped, so a level
        // above 1 draws above the glass.
        val levelY = (chamberTop - level * 76.0).toFloat() * s
        drawLine(
            c.ink.copy(alpha = 0.45f),
            Offset(20 * s, levelY), Offset(80 * s, levelY),
            strokeWidth = 1.6f * s,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4 * s, 3 * s)),
        )
        // The ring is drawn last so it sits on top. A stroke is centred on its radius, so 43.5 ±
        // 4.5 covers 39 to 48 and leaves a one-unit gap outside the glass edge at 38.
        drawCircle(c.steel, 43.5f * s, center, style = Stroke(width = 9 * s))
    }
}

// Icons drawn as ink-line strokes in theme colors.

@Composable
fun Cup(percent: Int) {
    val ink = Laundry.colors.ink
    val fill = Laundry.colors.blue
    Canvas(Modifier.size(34.dp, 40.dp)) {
        // Width and height get separate scales, so the cup stretches to the 34x40dp canvas. Stroke
        // widths use the horizontal scale only.
        val w = size.width / 60f; val h = size.height / 62f
        // Maps 60x62 design units onto the canvas.
        fun p(x: Float, y: Float) = Offset(x * w, y * h)
        val bell = Path().apply {
            moveTo(p(12f, 8f).x, p(12f, 8f).y); lineTo(p(48f, 8f).x, p(48f, 8f).y)
            lineTo(p(44f, 58f).x, p(44f, 58f).y); lineTo(p(16f, 58f).x, p(16f, 58f).y); close()
        }
        // The fill tops out at 46 of the cup's 50 units, so 100 reaches y 12 rather than the rim
        // at 8. For 60, fillHeight = 27.6 and fillTop = 30.4. Only the upper end is capped.
        val fillHeight = percent.coerceAtMost(100) / 100f * 46f
        val fillTop = 58f - fillHeight
        // The rectangle spans the whole width and is clipped to the trapezoid, so the fill takes
        // the slanted sides.
        clipPath(bell) {
            drawRect(fill.copy(alpha = 0.55f), topLeft = p(0f, fillTop), size = Size(60f * w, fillHeight * h))
        }
        drawPath(bell, ink, style = Stroke(width = 2.4f * w, join = StrokeJoin.Round))
        // Ticks use the same formula as the fill: 40, 60 and 80 land at y 39.6, 30.4 and 21.2, so
        // a fill of 60 lines up with the middle tick.
        for (lvl in listOf(40, 60, 80)) {
            val y = 58f - 46f * (lvl / 100f)
            drawLine(ink.copy(alpha = 0.5f), p(40f, y), p(46f, y), strokeWidth = 1.6f * w)
        }
    }
}

@Composable
fun Pod() {
    val blue = Laundry.colors.blue
    val colors = Laundry.colors
    // Design units are a 28-unit grid with a disc of radius 11 at its centre, filled then
    // outlined, and the two curves are drawn on top with round caps.
    Canvas(Modifier.size(26.dp)) {
        val w = size.width / 28f
        drawCircle(colors.blueSoft, 11f * w, Offset(14f * w, 14f * w))
        drawCircle(blue, 11f * w, Offset(14f * w, 14f * w), style = Stroke(2f * w))
        val broken = Path().apply {
            moveTo(6f * w, 15f * w); cubicTo(9f * w, 10f * w, 15f * w, 9f * w, 19f * w, 13f * w)
        }
        val rest = Path().apply {
            moveTo(9f * w, 20f * w); cubicTo(13f * w, 21f * w, 17f * w, 20f * w, 20f * w, 16f * w)
        }
        drawPath(broken, colors.good, style = Stroke(2.4f * w, cap = StrokeCap.Round))
        drawPath(rest, colors.amber, style = Stroke(2.4f * w, cap = StrokeCap.Round))
    }
}

// ── care symbols ──────────────────────────────────────────────

private fun dotsAt(n: Int, y: Float = 20f): List<Offset> =
    List(n) { Offset(20f + (it - (n - 1) / 2f) * 6f, y) }

@Composable
private fun CareSymbol(s: String, modifier: Modifier) {
    val ink = Laundry.colors.ink
    val sym = SYMBOLS[s] ?: SYMBOLS.getValue("wash40")
    // Parsing runs once per path string, since remember is keyed on sym.path.
    val path = remember(sym.path) { PathParser().parsePathString(sym.path).toPath() }
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Symbol paths are authored on a 40x40 grid.
            val scale = size.width / 40f
            // Stroke widths and radii are given in grid units inside the transform, so they scale
            // too: on a 60px canvas, scale is 1.5 and the 2.2 stroke draws 3.3px wide. Only the
            // width sets the scale, so the canvas is expected to be square, as LabelsTool's
            // aspectRatio(1f) makes it.
            withTransform({ scale(scale, scale, Offset.Zero) }) {
                drawPath(path, ink, style = Stroke(2.2f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                if (sym.circle) drawCircle(ink, 11f, Offset(20f, 20f), style = Stroke(2.2f))
                for (d in sym.dots) drawCircle(ink, 1.9f, d)
            }
        }
        // The temperature is a Text layered over the canvas in the same box, not drawn into it.
        sym.number?.let { BoxNumber(it, sym.numberY) }
    }
}

@Composable
private fun BoxNumber(text: String, y: Float) {
    val colors = Laundry.colors
    // BoxWithConstraints supplies the box width that sizes and places the number.
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // For a 60dp box the font is 60 × 0.27 = 16.2sp, and the default numberY of 0.08 moves it
        // 4.8dp below centre. The size is in sp, so a large system font scale can make the number
        // outgrow the glyph.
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
    // The selection starts empty. Tapping sets it, and tapping the same symbol again leaves it
    // selected.
    var selected by remember { mutableStateOf<CareLabel?>(null) }

    ToolCard(labels.title) {
        // chunked(4) makes full rows of four plus a shorter last row, and an empty list yields
        // only the prompt text.
        labels.symbols.chunked(4).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { symbol ->
                    val isSelected = symbol == selected
                    // The square cell comes from weight plus aspectRatio(1f), which CareSymbol's
                    // width-based scaling relies on.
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
                                // clearAndSetSemantics replaces anything inside the cell, so the
                                // symbol is announced only by its text and selected state.
                                contentDescription = symbol.text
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
        // The 38dp minimum height keeps the prompt and short explanations from changing the card's
        // height much as the selection changes.
        Text(
            text = selected?.text ?: "Tap a symbol.",
            modifier = Modifier.heightIn(min = 38.dp),
            color = if (selected != null) c.ink else c.secondary,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
    }
}

// Fabric picker card: the fabrics in rows of four, then the picked fabric's verdict and text.
@Composable
private fun FabricsTool(tool: TipTool.Fabrics) {
    val colors = Laundry.colors
    // Picking works like LabelsTool: the first tap sets picked, and there is no way to clear it.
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
                        // The verdict dot sits in the cell's top-right corner over the column,
                        // which is centred and fills the width.
                        Box(
                            Modifier
                                .align(Alignment.TopEnd)
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(color(fabric.verdict)),
                        )
                    }
                }
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        // The delegated state is copied into a local val so the else branch can smart-cast it to
        // non-null.
        val fabric = picked
        Row(
            Modifier.heightIn(min = 38.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            if (fabric == null) {
                Text("Tap a fabric.", color = colors.secondary, fontSize = 14.sp)
            } else {
                // The verdict pill uses its color at 15% alpha, and the explanation takes the
                // remaining width through weight.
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

// The quick-tips row and small helpers used by the tool screens.
@Composable
internal fun QuickTips(tips: List<QuickTip>, mediaApi: ApiClient?) {
    val c = Laundry.colors
    ToolCard("Quick tips") {
        // Fixed 220dp cards in a horizontal scroll keep each card the same width however many tips
        // there are.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.horizontalScroll(rememberScrollState()),
        ) {
            for (t in tips) {
                Column(
                    modifier = Modifier
                        .width(220.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(c.pane)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The media loader runs only when the tip has a cover. The icon text shows
                    // instead when there is no cover or the loader returns null.
                    val cover = t.cover?.let { rememberMedia(mediaApi, it) }
                    if (cover != null) {
                        // The image has no content description, so screen readers go on to the
                        // tip's title and text.
                        Image(
                            bitmap = cover,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(10.dp)),
                        )
                    } else {
                        Text(t.icon, fontSize = 20.sp)
                    }
                    Text(t.title, color = c.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(t.text, color = c.secondary, fontSize = 13.sp, lineHeight = 17.sp)
                }
            }
        }
    }
}

// ── small helpers used by the tool screens ─────────────────────────

private fun setDoseIndex(s: MutableIntState, v: Int) { s.intValue = v }
private fun setDoseMix(s: MutableState<TipTool.Dose.Mix>, v: TipTool.Dose.Mix) { s.value = v }
private fun setDoseSoil(s: MutableState<TipTool.Dose.Soil>, v: TipTool.Dose.Soil) { s.value = v }
private fun cupOffset(w: Float, h: Float, fx: Float, fy: Float): Offset = Offset(w * fx, h * fy)
private fun setLabel(s: MutableState<CareLabel?>, v: CareLabel) { s.value = v }
private fun getFabric(s: MutableState<Fabric?>): Fabric? = s.value
private fun setFabric(s: MutableState<Fabric?>, v: Fabric) { s.value = v }
