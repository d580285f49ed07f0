package com.welrovio.laundryroom.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.sin

import com.welrovio.laundryroom.R
import com.welrovio.laundryroom.data.ApiClient
import com.welrovio.laundryroom.data.Machine
import com.welrovio.laundryroom.data.TipSet
import com.welrovio.laundryroom.data.TipTool

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TipsSheet(
    machine: Machine,
    set: TipSet,
    onDismiss: () -> Unit,
    initialTab: Int = 0,
    onScan: (() -> Unit)? = null,
    client: ApiClient? = null,
) {
    val colors = Laundry.colors
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.pane,
    ) {
        Column(Modifier.padding(horizontal = 18.dp).padding(bottom = 28.dp)) {
            Spacer(Modifier.height(4.dp))
            Text(set.title, color = colors.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Text(set.subtitle, color = colors.ink4, fontSize = 12.sp, letterSpacing = 0.5.sp)
            Spacer(Modifier.height(14.dp))
            // One card per tool, in list order. An empty list shows no cards.
            for (tool in set.tools) {
                ToolCard(tool.title) { TipToolView(tool) }
            }
            Text(
                candidateHint(machine.kind),
                color = colors.ink3,
                fontSize = 11.sp,
                lineHeight = 15.sp,
                modifier = Modifier.padding(top = 8.dp).padding(horizontal = 4.dp),
            )
            Spacer(Modifier.height(16.dp))
            val tabs = listOf(
                stringResource(R.string.tip_tab_settings),
                stringResource(R.string.tip_tab_tips),
                stringResource(R.string.tip_tab_fabrics),
            )
            LaundrySegmented(tabs, selected = initialTab, onSelect = {})
            Spacer(Modifier.height(10.dp))
            if (onScan != null) {
                // The scan callback runs before the sheet is dismissed.
                LaundryOutlinedButton(onClick = {
                    onScan()
                    onDismiss()
                }, modifier = Modifier.fillMaxWidth()) {
                    Icon(
                        Icons.Default.CameraAlt,
                        null,
                        tint = colors.ink,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        stringResource(R.string.tip_scan_label),
                        color = colors.ink,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 15.sp,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            // Sets that share a title share this list state.
            val state = pages.listState(
                key = set.title,
                fetch = suspend {
                    // Without a client the set's bundled cycles are parsed instead of page 0. A
                    // null parse makes the whole result null rather than pairing the set with
                    // nothing.
                    pages.parseList(client?.tipsPage(0) ?: set.cycles)?.let { set to it }
                },
            )
            // The row key joins the cycle name with its index, so two cycles with the same name
            // still get distinct keys.
            PagedList(
                state = state,
                header = { set as TipSet? },
                onLoadMore = suspend {
                    // The count of rows already loaded is the offset of the next page, so 20
                    // loaded rows ask for the page at 20. This reads the same state as above
                    // because both use set.title as the key. Without a client nothing more loads.
                    val have = pages.listState(set.title).array.size
                    client?.tipsPage(have)?.let { pages.parseList(it) }
                },
                rowKey = { i, c -> "${c.cycle}-$i" },
                emptyLabel = R.string.empty_tips,
            ) { c, i ->
                val symbol = c.symbol?.let { SYMBOLS[it] }
                CycleSmallCard(c.cycle, c.detail, symbol, i == 0)
            }
        }
    }
}

@Composable
fun TipToolView(tool: TipTool) {
    when (tool) {
        is TipTool.Dose -> DoseTool(tool)
        is TipTool.Labels -> LabelsTool(tool)
        is TipTool.Fabrics -> FabricsTool(tool)
    }
}

@Composable
private fun ToolCard(title: String, content: @Composable () -> Unit) {
    val colors = Laundry.colors
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(colors.glass)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Marked as a heading so screen readers can jump between tool cards.
        Text(title,
            color = colors.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.semantics { heading() })
        content()
    }
}

// Care-label glyph path data.
private const val TUB =
    "M4 13c2.5-3 5-3 7.5 0s5 3 7.5 0 5-3 7.5 0 5 3 7.5 0M6.5 14.5 9 31h22l2.5-16.5"
private const val SQUARE = "M8 5h24a3 3 0 0 1 3 3v24a3 3 0 0 1-3 3H8a3 3 0 0 1-3-3V8a3 3 0 0 1 3-3Z"
/**
 * Paths are joined by plain string concatenation, so every appended piece must begin with its own
 * M command.
 */
private const val CROSS = "M5 5l30 30M35 5 5 35"

/**
 * A cycle's symbol is looked up here by key. An unknown or absent key gives no glyph, and the card
 * then leaves out both the canvas and its spacer.
 */
private val SYMBOLS = mapOf(
    "wash30" to Symbol(TUB, waterK = "30"),
    "wash40" to Symbol(TUB, waterK = "40"),
    "wash60" to Symbol(TUB, waterK = "60"),
    "gentle" to Symbol(
        "M4 10c2.5-3 5-3 7.5 0s5 3 7.5 0 5-3 7.5 0 5 3 7.5 0M6.5 11.5 8.6 26h22.8l2.1-14.5M7 31h26M7 35h26",
        waterK = "40", waterFill = 0.02f),
    "handwash" to Symbol(
        "$TUB" +
            "M15 25v-6.5a1.4 1.4 0 0 1 2.8 0V24m0-7a1.4 1.4 0 0 1 2.8 0v7m0-6a1.4 1.4 0 0 1 2.8 0v6.5m0-4.5a1.4 1.4 0 0 1 2.8 0V26c0 2.5-2 4-4.5 4h-1.5c-2 0-3.2-1-4.2-2.6L13 25",
    ),
    "nowash" to Symbol(TUB + CROSS),
    "nobleach" to Symbol(
        "M20 5 36 33H4ZM5 5l30 30M35 5 5 35"),
    "tumble1" to Symbol(SQUARE, square = true, dots = dotsAt(1)),
    "tumble2" to Symbol(SQUARE, square = true, dots = dotsAt(2)),
    "notumble" to Symbol(SQUARE + CROSS, square = true),
    "iron" to Symbol(
        "M5 29h29l-1.6-8.5A6 6 0 0 0 26.5 15H14c-2.4 0-4 1.3-4.7 3.6ZM14 15v-3.5h13",
        dots = dotsAt(2, 23f)),
)

/** Small expandable cycle card. */
@Composable
private fun CycleSmallCard(
    name: String,
    detail: String,
    symbol: Symbol?,
    firstExpanded: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = Laundry.colors
    val haptics = LocalHapticFeedback.current
    // remember has no key, so only the first value of firstExpanded counts. Of the rows, only
    // index 0 starts open.
    var expanded by remember { mutableStateOf(firstExpanded) }
    // Clipping comes first so the backdrop and background keep the 22 dp corners. The border is
    // drawn last, on top of both.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .platformBackdrop(RoundedCornerShape(22.dp), strong = true)
            .background(colors.glass)
            .border(1.dp, colors.hairline, RoundedCornerShape(22.dp)),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable {
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    expanded = !expanded
                }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            symbol?.let {
                // The glyph grows from 22 dp to 30 dp while the card is open.
                val canvasSize = (if (expanded) 30 else 22).dp
                // The drawing depends only on the canvas size, not on any field of symbol.
                Canvas(Modifier.size(canvasSize)) {
                    drawLine(
                        colors.laundryBlue,
                        Offset(size.width * 0.23f, size.height * 0.64f),
                        Offset(size.width * 0.78f, size.height * 0.29f),
                        6.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                    drawCircle(
                        colors.laundryBlue,
                        size.minDimension * 0.11f,
                        Offset(size.width * 0.34f, size.height * 0.28f),
                    )
                    drawCircle(
                        colors.laundryBlue,
                        size.minDimension * 0.17f,
                        Offset(size.width * 0.72f, size.height * 0.69f),
                    )
                    // Nine strokes, i = 0..8. Start y runs from 0.68 to 0.92 of the height and end
                    // y from 0.34 to 0.62. The start x shifts left by at most 1 px, and the end x
                    // wobbles by up to 2 px through sin(i * 7 / 9).
                    for (i in 0..8) {
                        drawLine(
                            colors.laundryBlue,
                            Offset(size.width * 0.41f - i / 8f, size.height * (0.68f + i * 0.03f)),
                            Offset(
                                size.width * 0.67f + 2f * sin(i / 9f * 7f),
                                size.height * (0.34f + i * 0.035f),
                            ),
                            4.dp.toPx(),
                            cap = StrokeCap.Round,
                        )
                    }
                }
                Spacer(Modifier.size(12.dp))
            }
            // Weight gives the text all the width left over, which keeps the arrow at the end.
            Column(Modifier.weight(1f)) {
                Text(name, color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                if (expanded) {
                    Spacer(Modifier.height(3.dp))
                    Text(detail, color = colors.muted, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.width(8.dp))
            Icon(
                if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                null,
                tint = colors.muted,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}
