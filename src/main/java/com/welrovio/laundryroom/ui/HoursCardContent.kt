/*
 * Builds the body of an hours card as one Compose column from a precomputed HoursBlock, top to
 * bottom. It shows a state summary, then the selected week's schedule with a toggle, then any
 * location details as tappable links, then edit buttons. The schedule is drawn only when hours are
 * set and the chosen week exists. The two MutableState values are shared with the caller: the week
 * chips write nextWeek, which picks the week again on recomposition, and the edit buttons write
 * editing. Links go out through the given UriHandler via openLink.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.HoursBlock
import com.welrovio.laundryroom.data.ToneCap
import com.welrovio.laundryroom.data.tr
import com.welrovio.laundryroom.store.AppStore

/**
 * Content of the hours card. Renders the current state (via ToneCap), the
 * selected week's schedule, optional location info
 * (place/phone/email/website/about), and — when editing is allowed — a row
 * of edit actions.
 *
 * @param hours the computed hours block (state + thisWeek/nextWeek + info).
 * @param store used to hide the edit actions from observers.
 * @param colors palette used for all text and tags.
 * @param nextWeek state for the This week / Next week switch.
 * @param uriHandler used to open tel:/mailto:/website links.
 * @param noInfo passed on to the edit actions.
 * @param editing set by the edit actions to the chosen edit.
 */
internal class HoursCardContent(
    private val hours: HoursBlock,
    private val store: AppStore,
    private val colors: LaundryColors,
    private val nextWeek: MutableState<Boolean>,
    private val uriHandler: UriHandler,
    private val noInfo: Boolean,
    private val editing: MutableState<HoursEdit?>,
) {

    /**
     * As a ColumnScope extension, this can only be called where a ColumnScope receiver is in
     * scope. Each recomposition reads hours, nextWeek and store.isObserver again.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // State summary line.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Copied to a local so the null check below smart-casts it for the following uses.
                val state = hours.now
                if (state != null) {
                    ToneCapView(ToneCap(state.tone, state.label))
                    // When detail is null, only the cap is shown.
                    state.detail?.let { Text(it, color = colors.secondary, fontSize = 13.sp) }
                } else {
                    // With no current state, a cap with an empty tone and a fixed message is shown
                    // instead.
                    ToneCapView(ToneCap("", "Hours not set yet"))
                }
            }

            // Picks the week from the shared switch. If the chosen week is null, the toggle and
            // the whole schedule are skipped together.
            val week = if (nextWeek.value) hours.nextWeek else hours.thisWeek
            if (hours.set && week != null) {
                // This week / Next week toggle.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Both chips read the same boolean, so exactly one is selected at a time, and
                    // weight(1f) gives them equal widths.
                    ChoiceChip("This week", !nextWeek.value, "This week", Modifier.weight(1f)) { nextWeek.value = false }
                    ChoiceChip("Next week", nextWeek.value, "Next week", Modifier.weight(1f)) { nextWeek.value = true }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(week.label, color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // Builds "· from–to", passing both ends through tr.
                    Text("· " + tr(week.from) + "–" + tr(week.to), color = colors.secondary, fontSize = 14.sp)
                    // The tag appears only when week.changed is true.
                    if (week.changed) Tag("Changed", colors.blue)
                }
                week.note?.let { note ->
                    RawText(note,
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .background(colors.steel.copy(alpha = 0.12f)).padding(8.dp),
                        color = colors.ink, fontSize = 13.sp)
                }
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // key(day.key) ties each row's composition to the day's key rather than to its
                    // position in the list.
                    for (day in week.days) key(day.key) {
                        // The same alpha is applied to the label, the date and the hours text of
                        // the row.
                        val past = if (day.past) 0.5f else 1f   // dim days already over
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Today's row shows "Today" in bold in place of its day name.
                            Text(if (day.today) "Today" else day.day,
                                color = colors.ink.copy(alpha = past), fontSize = 14.sp,
                                fontWeight = if (day.today) FontWeight.Bold else FontWeight.Normal)
                            Text("  " + tr(day.date), modifier = Modifier.weight(1f),
                                color = colors.secondary.copy(alpha = past), fontSize = 12.sp)
                            // The cases are checked in order: null ranges give a dash even if
                            // closed is set, closed gives "Closed", and otherwise the ranges are
                            // joined, so two ranges render as "first, second".
                            val windows: String =
                                if (day.ranges == null) "—"                     // not set
                                else if (day.closed) "Closed" else day.ranges.joinToString(", ")
                            // Closed and unset days use the secondary colour, and changed days are
                            // drawn semibold.
                            Text(windows,
                                color = if (day.closed || day.ranges == null) colors.secondary.copy(alpha = past)
                                        else colors.ink.copy(alpha = past),
                                fontSize = 14.sp, fontWeight = if (day.changed) FontWeight.SemiBold else FontWeight.Normal)
                        }
                    }
                }
            }

            // Location info — place, phone, email, website, about. Only shown
            // when something exists.
            val info = hours.info
            // Each field is still checked below for null and empty text, so a non-empty block may
            // show only some lines.
            if (!info.isEmpty) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    info.place?.takeIf { it.isNotEmpty() }?.let { RawText("📍 $it", color = colors.ink, fontSize = 14.sp) }
                    // The tel: URI keeps only '+' and digits, so "+1 (555) 010-2000" becomes
                    // "tel:+15550102000".
                    info.phone?.takeIf { it.isNotEmpty() }?.let { ph ->
                        RawText("📞 $ph", color = colors.blue, fontSize = 14.sp,
                            modifier = Modifier.clickable { openLink(uriHandler, "tel:" + ph.filter { it == '+' || it.isDigit() }) })
                    }
                    // The address follows mailto: unchanged.
                    info.email?.takeIf { it.isNotEmpty() }?.let { em ->
                        RawText("✉️ $em", color = colors.blue, fontSize = 14.sp,
                            modifier = Modifier.clickable { openLink(uriHandler, "mailto:$em") })
                    }
                    // The stored url is opened as is, behind a fixed "Website" label.
                    info.url?.takeIf { it.isNotEmpty() }?.let { url ->
                        Text("🌐 Website", color = colors.blue, fontSize = 14.sp,
                            modifier = Modifier.clickable { openLink(uriHandler, url) })
                    }
                    // The about text is plain and not clickable.
                    info.about?.takeIf { it.isNotEmpty() }?.let { RawText(it, color = colors.secondary, fontSize = 14.sp) }
                }
            }

            // Editing — hidden from observers. Every button sets `editing`.
            if (hours.canEdit && !store.isObserver) {
                // FlowRow wraps the buttons onto more lines when they don't fit, with 8dp between
                // buttons and 6dp between lines.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The result of HoursCardButtons(noInfo, editing) is itself invoked, which
                    // emits the buttons into this FlowRow.
                    HoursCardButtons(noInfo, editing)()
                }
            }
        }
    }
}
