/*
 * Draws the classic laundry countdown and its start picker, plus a settings section that chooses
 * between the classic and parking-meter styles. ClassicTimer computes remaining time and progress
 * only from the endMs, sinceMs and nowMs its caller passes in, so it redraws only when the caller
 * supplies a new nowMs. Its slider keeps a drag value in local state and reports it through
 * onChange only when the drag ends. ClassicPicker snaps its slider to multiples of step and
 * reports every move at once. TimerStyleSection reads and writes store.classicTimer and previews
 * each style with fixed sample values.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.tr
import com.welrovio.laundryroom.store.AppStore
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Rounds up to the next whole second, so 1 ms shows 0:01, while zero and negative inputs clamp to
 * 0:00; for example, 3_661_000 ms gives 3661 s and "1:01:01".
 */
private fun mmss(ms: Long): String {
    val s = max(0L, (ms + 999) / 1000)
    val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}

/**
 * Running-timer display: a progress bar, the remaining time or finish text, and
 * a slider to change the minutes left.
 */
@Composable
fun ClassicTimer(
    maxMinutes: Int,
    endMs: Long,
    sinceMs: Long?,
    nowMs: Long,
    running: Boolean,
    modifier: Modifier = Modifier,
    onChange: ((Int) -> Unit)? = null,
) {
    val c = Laundry.colors
    val ctx = LocalContext.current
    // Counts down to endMs, the finish instant; it goes negative once that has
    // passed.
    val remainingMs = endMs - nowMs
    // Exactly zero counts as done, so the finish text takes over at the finish instant rather than
    // showing 0:00.
    val done = remainingMs <= 0
    // The span runs from sinceMs to endMs, or one hour when sinceMs is null. The one-minute floor
    // keeps the progress division off zero and negative spans. Example: a 30-minute span with 15
    // minutes left gives totalMs 1_800_000 and progress 0.5.
    val totalMs = max(60_000L, endMs - (sinceMs ?: (endMs - 3_600_000L)))
    // Minutes picked on the slider while dragging; null when not dragging.
    var pendingMinutes by remember { mutableStateOf<Float?>(null) }
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Shows the elapsed fraction of the span: with sinceMs null and 15 minutes left, totalMs
        // is 3_600_000 and progress is 0.75. The clamp holds the bar at full once overdue and at
        // empty if nowMs is before the span starts. The bar is blue while running and red
        // otherwise.
        LinearProgressIndicator(
            progress = { (1f - remainingMs.toFloat() / totalMs).coerceIn(0f, 1f) },
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp)),
            color = if (running) c.blue else c.red,
            trackColor = c.steel.copy(alpha = 0.35f),
        )
        // While dragging, show the picked minutes; otherwise the countdown or finish text.
        val dragMin = pendingMinutes
        // The branch order decides the text: a drag preview overrides everything, running time
        // splits into counting down and overdue, and the last two branches cover a timer that is
        // not running.
        when {
            // The finish time here comes from nowMs plus the rounded drag value, not from endMs;
            // dragging to 12.4 shows "12 min" and a time 720_000 ms after nowMs.
            dragMin != null -> Text(
                "${dragMin.roundToInt()} min · done at ${clockTime(ctx, nowMs + dragMin.roundToInt() * 60_000L)}",
                color = c.blue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
            running && !done -> {
                RawText(mmss(remainingMs), color = c.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text("left · done ${clockTime(ctx, endMs)}", color = c.secondary, fontSize = 13.sp)
            }
            running -> {
                Text(
                    "Done at ${clockTime(ctx, endMs)}. Pick it up!",
                    color = c.red, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                )
                // Negating the remaining time shows how far past the finish it is; remaining
                // -90_500 ms becomes 91 s and shows "+1:31".
                RawText("+${mmss(-remainingMs)}", color = c.red, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            // Reached only when the timer is not running and its end has passed.
            done -> Text("Finished at ${clockTime(ctx, endMs)}", color = c.red, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            else -> Text(
                "Done in ${max(1, ceil(remainingMs / 60_000.0).toInt())} min · ${clockTime(ctx, endMs)}",
                color = c.secondary, fontSize = 13.sp,
            )
        }
        // A slider showing the same minutes left; releasing it commits the picked value.
        if (running && onChange != null) {
            // Minutes left are rounded up and clamped to 1..maxMinutes, so 90 s left puts the
            // thumb at 2.
            val cur = min(max(1f, ceil(remainingMs / 60_000.0).toFloat()), maxMinutes.toFloat())
            // Reading pendingMinutes inside the lambda reads the state each time it runs, so
            // remembering it across recompositions still commits the latest drag. A release with
            // no drag value sends nothing. Clearing the pending value afterwards returns the text
            // to the countdown.
            val commit = remember(onChange, maxMinutes) {
                { pendingMinutes?.let { onChange(it.roundToInt().coerceIn(1, maxMinutes)) }; pendingMinutes = null }
            }
            // The upper bound is at least 2 so the range stays non-empty when maxMinutes is 1, but
            // commit still clamps the sent value to maxMinutes.
            Slider(
                value = pendingMinutes ?: cur,
                onValueChange = { pendingMinutes = it },
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = tr("Minutes left") },
                valueRange = 1f..max(2, maxMinutes).toFloat(),
                onValueChangeFinished = commit,
                colors = SliderDefaults.colors(thumbColor = c.blue, activeTrackColor = c.blue),
            )
        }
    }
}

/** Start picker matching [ClassicTimer]: minutes, finish time and a slider. */
@Composable
fun ClassicPicker(
    maxMinutes: Int,
    minutes: Int,
    step: Int,
    startMs: Long,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Laundry.colors
    val ctx = LocalContext.current
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text("$minutes min", color = c.ink, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        // The finish time is measured from startMs, not from the current time.
        Text("done at ${clockTime(ctx, startMs + minutes * 60_000L)}", color = c.secondary, fontSize = 14.sp)
        // Snaps the slider value to the nearest multiple of step and clamps it to
        // step..maxMinutes; with step 5, a value of 23.4 gives 4.68, which rounds to 5 and sends
        // 25. onChange runs on every move, not just on release.
        val cb = remember(onChange, step, maxMinutes) {
            { v: Float -> onChange(((v / step).roundToInt() * step).coerceIn(step, maxMinutes)) }
        }
        // The lower bound is step, and the upper bound is at least step + 1 so the range never
        // collapses when maxMinutes is not above step.
        Slider(
            value = minutes.toFloat(), onValueChange = cb,
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = tr("Timer in minutes") },
            valueRange = step.toFloat()..max(step + 1, maxMinutes).toFloat(),
            colors = SliderDefaults.colors(thumbColor = c.blue, activeTrackColor = c.blue),
        )
        // The weighted min label takes up the free space, which pushes the max label to the right
        // edge under the slider's end.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            RawText(step.toString(), modifier = Modifier.weight(1f), color = c.secondary, fontSize = 12.sp)
            RawText(maxMinutes.toString(), color = c.secondary, fontSize = 12.sp)
        }
    }
}

/** Choose which laundry timer style to run. */
@Composable
fun TimerStyleSection(store: AppStore) {
    val c = Laundry.colors
    // This value feeds only the parking-meter preview below.
    val now = rememberNow(60_000)
    Section("Laundry timer", "Only on this phone.") {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Builds one card per style, the parking meter (false) first and the classic style
            // (true) second. A card is marked selected when store.classicTimer equals its style,
            // and tapping it passes that style to store.changeClassicTimer.
            listOf(false, true).forEach { classic ->
                val selected = store.classicTimer == classic
                val shape = RoundedCornerShape(16.dp)
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(shape)
                        .border(1.5.dp, if (selected) c.blue else c.steel.copy(alpha = 0.5f), shape)
                        .clickable(role = Role.Button) { store.changeClassicTimer(classic) }
                        .semantics { this.selected = selected }
                        .padding(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Preview of each style: the classic bar, or a parking meter.
                    if (classic) {
                        // Fixed sample time and fill that only show what the classic style looks
                        // like; they do not follow any running timer.
                        RawText("24:59", modifier = Modifier.padding(top = 10.dp), color = c.ink,
                            fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        LinearProgressIndicator(
                            progress = { 0.58f }, modifier = Modifier.width(110.dp).height(6.dp).clip(RoundedCornerShape(3.dp)),
                            color = c.blue, trackColor = c.steel.copy(alpha = 0.35f))
                        // A second, thinner and fainter bar at the same fill sits under the first.
                        LinearProgressIndicator(
                            progress = { 0.58f }, modifier = Modifier.width(110.dp).height(3.dp).padding(bottom = 0.dp),
                            color = c.blue.copy(alpha = 0.6f), trackColor = c.steel.copy(alpha = 0.35f))
                    } else {
                        // Apart from now and the width, the arguments are fixed literals, so this
                        // preview does not reflect the user's timer.
                        ParkingMeter(
                            60, 25, null, now,
                            width = 118.dp)
                    }
                    // The title turns blue on the selected card, matching its border.
                    Text(
                        if (classic) "Classic" else "Parking meter",
                        color = if (selected) c.blue else c.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    )
                    Text(
                        if (classic) "Progress bar and slider" else "Turn the dial",
                        color = c.secondary, fontSize = 12.sp, textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
