package com.welrovio.laundryroom.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.ApiClient
import com.welrovio.laundryroom.data.CareLabel
import com.welrovio.laundryroom.data.Fabric
import com.welrovio.laundryroom.data.QuickTip
import com.welrovio.laundryroom.data.TipTool
import com.welrovio.laundryroom.services.rememberMedia

// The quick-tips row and small helpers used by the tool screens.
@Composable
private fun QuickTips(tips: List<QuickTip>, mediaApi: ApiClient) {
    val c = Laundry.colors
    ToolCard("Quick tips") {
        // The horizontal scroll lets the fixed 220dp cards overflow the card width instead of
        // shrinking.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.horizontalScroll(rememberScrollState()),
        ) {
            // An empty list leaves the "Quick tips" card with no items.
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
                    // The icon stands in when a tip has no cover or rememberMedia yields null, so
                    // each card always has a leading visual above its title.
                    val cover = t.cover?.let { rememberMedia(mediaApi, it) }
                    if (cover != null) {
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
/**
 * Maps fractions of the box to pixels, e.g. w=200, h=100, fx=0.5, fy=0.25 gives Offset(100, 25);
 * fractions outside 0..1 land outside the box.
 */
private fun cupOffset(w: Float, h: Float, fx: Float, fy: Float): Offset = Offset(w * fx, h * fy)
/**
 * Like setFabric, this only sets a label and cannot reset it to null.
 */
private fun setLabel(s: MutableState<CareLabel?>, v: CareLabel) { s.value = v }
private fun getFabric(s: MutableState<Fabric?>): Fabric? = s.value
/**
 * Takes a non-null Fabric, so this helper can set a selection but never clear it back to null.
 */
private fun setFabric(s: MutableState<Fabric?>, v: Fabric) { s.value = v }
