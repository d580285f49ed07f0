package com.welrovio.laundryroom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.DoseResult
import com.welrovio.laundryroom.data.TipTool
import kotlin.math.roundToInt

/** Detergent dose tool: drum load, item count, soil level and the resulting dose. */
@Composable
private fun DoseTool(dose: TipTool.Dose) {
    val colors = Laundry.colors

    // Clamps the starting count to 1..maxItems so the slider thumb starts inside its value range.
    // Because of remember, a later change to dose does not reset these picks.
    val itemsState = remember { mutableIntStateOf(dose.defaultItems.coerceIn(1, dose.maxItems)) }
    // The second option is the default, with the first as fallback when there is only one. An
    // empty mixes list throws here, so it must hold at least one entry.
    val mixState = remember { mutableStateOf(dose.mixes.getOrElse(1) { dose.mixes[0] }) }
    val soilState = remember { mutableStateOf(dose.soils.getOrElse(1) { dose.soils[0] }) }
    val soil = soilState.value; val mix = mixState.value
    val items = itemsState.intValue

    // Recomputed on every recomposition from the three current picks, so the drum, text and tiles
    // always match.
    val result = DoseResult.compute(dose, items, mix, soil)

    ToolCard(dose.title) {
        // ── Segment 1: what you're washing ──
        Segments(
            dose.mixes, mix, { listOfNotNull(it.icon, it.label).joinToString(" ") },
            { mixState.value = it },
        )
        // The negative offset pulls the hint up 4dp, toward the segments above it.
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
            Drum(fill = result.fill, handFlat = dose.handFlat, over = result.load == DoseResult.Load.Over, size = 104.dp)
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(result.items.toString(), fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, color = colors.ink)
                    Text(
                        if (result.items == 1) " item" else " items",
                        fontSize = 15.sp,
                        color = colors.secondary,
                        modifier = Modifier.padding(bottom = 6.dp),
                    )
                }
                Text(result.kgLine(dose.capacityKg), fontSize = 14.sp, color = colors.secondary)
                // Badge colour follows the load: red for Over, amber for Full, and the good colour
                // for every other value.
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
                contentDescription = "How many clothes"
                // TalkBack reads the whole result here, not just the slider position. The kilos
                // use one decimal place, so 2.0 is read as "2.0 kilos", and the decimal separator
                // follows the default locale. "pod" is singular only for exactly 1, so 0 reads as
                // "pods".
                stateDescription = "${result.items} items, about ${"%.1f".format(result.kg)} kilos, " +
                    "${result.ml} millilitres or ${result.pods} pod${if (result.pods == 1) "" else "s"}"
            },
            colors = SliderDefaults.colors(thumbColor = colors.blue, activeTrackColor = colors.blue,
                inactiveTrackColor = colors.secondary.copy(.25f), activeTickColor = Color.Transparent, inactiveTickColor = Color.Transparent))

        // ── Segment 3: dirt level ──
        Segments(dose.soils, soil, { it.label }, { soilState.value = it })

        // Both tiles have weight 1f, so they split the width left after the "or" text equally.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutTile(Modifier.weight(1f), "${result.ml} ml", "liquid") { mlContent(result) }
            Text(
                "or",
                fontSize = 13.sp,
                color = colors.secondary,
            )
            OutTile(Modifier.weight(1f), result.pods.toString(), if (result.pods == 1) "pod" else "pods") { podsContent(result) }
        }
        dose.note?.let { Text(it, fontSize = 12.sp, color = colors.secondary, lineHeight = 16.sp) }
    }
}
