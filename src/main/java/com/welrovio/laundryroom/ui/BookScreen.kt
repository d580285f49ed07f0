/*
 * Draws the Book tab: a strip of days, and for the day the store has selected, a grid of hours by
 * machines where each cell is drawn from its slot state. BookScreen keeps three nullable pieces of
 * state: a free slot to book, one of the user's bookings to cancel, and a person to show. Tapping
 * a grid cell sets one of them, and the matching dialog clears it and, on confirm, launches a
 * store action. Days can be changed from the strip, the arrows or a horizontal swipe, and each
 * path goes through the store. The strip highlights a tapped day locally until the store's board
 * day matches it.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.data.Day
import com.welrovio.laundryroom.data.Slot
import com.welrovio.laundryroom.data.Texts
import com.welrovio.laundryroom.data.initials
import com.welrovio.laundryroom.data.tr
import com.welrovio.laundryroom.store.AppStore

import java.util.Locale

/** Book tab: a day strip and the room grid for the day being looked at. */
@Composable
fun BookScreen(store: AppStore) {
    // Each of these three values opens a dialog while it is non-null. Setting it back to null
    // closes that dialog.
    var toBook by remember { mutableStateOf<SlotChoice?>(null) }
    var toCancel by remember { mutableStateOf<SlotChoice?>(null) }
    var person by remember { mutableStateOf<PersonRef?>(null) }
    val c = Laundry.colors
    StateGate(store) { state ->
        val index = state.days.indexOfFirst { it.key == state.board.day }

        // Moves the shown day by delta in state.days. When getOrNull finds no day past either end,
        // nothing happens. If the board day is not in the list, index is -1, so step(1) goes to
        // days[0] and step(-1) does nothing.
        fun step(delta: Int) {
            val target = state.days.getOrNull(index + delta) ?: return
            store.launch { store.selectDay(target.key) }
        }

        Refreshable(store, { refreshStore(store) }) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Block {
                    DayNavigationTitle(state.days, state.board.day, compact = true, onStep = ::step) { Text(it.label, color = c.secondary, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 17.sp) }
                    DayStrip(store, state)
                }

                Block {
                    Text("Laundry", color = c.secondary, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.15.sp)
                    // The "updated" suffix appears only once relativeTime returns a value, which
                    // is when the data is at least one minute old.
                    val since = relativeTime(state.fetchedAt)
                    Text("${state.board.label}${if (since != null) " · updated $since" else ""}", color = c.tertiary, fontSize = 11.sp, lineHeight = 14.sp)

                    // The index is coerced to at least 0 and the count to at least 1, so a board
                    // day missing from the list never gives SwipeableDay an index of -1. In that
                    // case swiping right is blocked, and swiping left still calls step(1).
                    SwipeableDay({ step(1) }, { step(-1) }, index.coerceAtLeast(0), state.days.size.coerceAtLeast(1)) {
                        BoardCard(
                            state = state,
                            onFree = { toBook = it },
                            onMine = { toCancel = it },
                            onPerson = { choice -> choice.cell.uid?.let { uid -> person = PersonRef(uid, choice.cell.name.orEmpty(), choice.cell.blocked) } },
                        )
                    }
                    Legend()
                }
            }
        }

        // PersonDialogs gets the current person and clears it through the callback.
        PersonDialogs(store, person) { person = null }

        // The state is cleared before the booking is launched, so the dialog closes at once
        // whatever the booking's outcome. The message quotes rules.noShow as the number of
        // minutes.
        toBook?.let { choice ->
            ConfirmDialog(
                title = "Book this time?",
                message = "${choice.summary}. Start within ${state.rules.noShow} minutes, or the booking is released.",
                confirmLabel = "Book",
                onConfirm = { toBook = null; store.launch { bookSlot(store, choice) } },
                onDismiss = { toBook = null },
            )
        }
        toCancel?.let { choice ->
            ConfirmDialog(
                title = "Cancel this booking?",
                message = "${choice.summary}.",
                confirmLabel = "Cancel booking",
                dismissLabel = "Keep it",
                destructive = true,
                onConfirm = { toCancel = null; choice.cell.bookingId?.let { id -> store.launch { cancelBooking(store, id) } } },
                onDismiss = { toCancel = null },
            )
        }
    }
}

@Composable
private fun DayStrip(store: AppStore, state: LaundryState) {
    val c = Laundry.colors
    // Pin the tapped day until the committed state catches up.
    val pendingDay = remember { mutableStateOf<String?>(null) }
    var pending by pendingDay
    // Keyed on the committed board day, so the pin is dropped whenever the store's day changes.
    // For example, tapping Wed while the board shows Mon highlights Wed at once, and the pin
    // clears when board.day becomes Wed.
    LaunchedEffect(state.board.day) { pending = null }
    val shown = pending ?: state.board.day
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        state.days.forEach { day ->
            val isSelected = day.key == shown
            val shape = RoundedCornerShape(16.dp)
            Column(
                Modifier.weight(1f).height(54.dp).clip(shape)
                    .background(if (isSelected) c.blue else c.glass)
                    .border(1.dp, if (isSelected) c.blue else c.glassBorder, shape)
                    .clickable { if (day.key != shown) { pending = day.key; store.launch { selectDay(store, day, pendingDay) } } }
                    .clearAndSetSemantics { contentDescription = day.label; role = Role.Tab; selected = isSelected },
                verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Locale.ROOT keeps the upper-casing the same whatever the device locale is.
                Text(tr(Texts.weekday(day)).uppercase(Locale.ROOT), color = if (isSelected) c.onAccent else c.ink, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Clip)
                Text(Texts.dayNumber(day), color = if (isSelected) c.onAccent else c.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun BoardCard(state: LaundryState, onFree: (SlotChoice) -> Unit, onMine: (SlotChoice) -> Unit, onPerson: (SlotChoice) -> Unit) {
    val c = Laundry.colors
    GlassCard(Modifier.fillMaxWidth(), padding = 12.dp, radius = 28.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.width(HOUR_COLUMN))
                // Every header column and every grid cell takes weight 1f. Cells line up under the
                // right machine only if each hour's cells come in the same order as
                // state.machines.
                state.machines.forEach { machine ->
                    Column(Modifier.weight(1f).clearAndSetSemantics { contentDescription = machine.name; heading() }, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        ArtIcon(machine.kind.raw, size = 26.dp) { BoardCardIcon(machine, c) }
                        Text(machine.short, color = c.secondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            state.board.hours.forEach { hour ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(hour.label, Modifier.width(HOUR_COLUMN), color = c.secondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    hour.cells.forEach { cell ->
                        val name = state.machines.find { it.n == cell.n }?.name ?: ("Machine ${cell.n}")
                        val choice = SlotChoice(hour, cell, Texts.slotSummary(name, state.board.label, hour))
                        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            SlotMark(choice, onFree, onMine, onPerson)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SlotMark(choice: SlotChoice, onFree: (SlotChoice) -> Unit, onMine: (SlotChoice) -> Unit, onPerson: (SlotChoice) -> Unit) {
    val c = Laundry.colors
    val cell = choice.cell
    val summary = choice.summary
    // Every mark shares this 40dp circular base. Only the Free, Mine and byName variants add a
    // click handler to it.
    val base = Modifier.size(40.dp).clip(CircleShape)
    // Out of order wins over any name the row carries.
    val byName = if (cell.uid != null) base.clickable { onPerson(choice) } else base
    // The out-of-order check runs before the slot state and returns early. An out-of-order cell
    // therefore gets no click and no per-slot description.
    if (cell.off) {
        Box(base.clearAndSetSemantics { contentDescription = "$summary: out of order" }, contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Build, contentDescription = null, modifier = Modifier.size(16.dp), tint = c.steel)
        }
        return
    }
    when (cell.slot) {
        Slot.Free -> {
            Box(
                base
                    .clickable { onFree(choice) }
                    .padding(2.dp)
                    .drawBehind {
                        // The radius is inset by half the stroke width so the dashed ring stays
                        // inside the box. After the 2dp padding the box is 36dp, so the radius is
                        // 18dp minus 1dp, which gives 17dp.
                        val stroke = Stroke(width = 2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx())))
                        drawCircle(color = c.steel, radius = minOf(size.width, size.height) / 2f - stroke.width / 2f, style = stroke)
                    }
                    .clearAndSetSemantics { contentDescription = "$summary: free. Book"; role = Role.Button },
            )
        }
        // The user's own booking always opens the cancel dialog, whether or not the cell has a
        // uid.
        Slot.Mine -> Disc(base.clickable { onMine(choice) }, c.blue, "You", c.onAccent, "$summary: your booking")
        Slot.Booked -> {
            // The disc shows the initials of the booker's name, or empty text when there is none.
            // The text colour switches with the dark theme.
            val who = cell.name
            Disc(
                byName, c.ink, who.orEmpty().initials, if (c.isDark) Color(0xFF0E151A) else Color.White,
                if (!who.isNullOrEmpty()) "$summary: booked by $who" else "$summary: booked",
            )
        }
        // When the cell is not the user's and has no name, the spoken description says "someone".
        Slot.Busy -> Disc(
            // Someone else's live use opens their details; the user's own does not.
            if (cell.isSelf) base else byName,
            c.red, if (cell.isSelf) "You" else cell.name.orEmpty().initials, c.onAccent,
            "$summary: in use by ${if (cell.isSelf) "you" else cell.name ?: "someone"}",
        )
        // Past cells clear their semantics and have no click, so screen readers skip them.
        Slot.Past -> Box(base.clearAndSetSemantics { }, contentAlignment = Alignment.Center) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(c.steel.copy(alpha = 0.35f)))
        }
    }
}

@Composable
private fun Disc(modifier: Modifier, background: Color, text: String, textColor: Color, description: String) {
    // The 1dp padding comes after the caller's clickable, so the tap area stays the full 40dp
    // while the coloured disc is 38dp.
    Box(modifier.padding(1.dp).clip(CircleShape).background(background).clearAndSetSemantics { contentDescription = description }, contentAlignment = Alignment.Center) {
        Text(text, color = textColor, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

@Composable
private fun Legend() {
    val c = Laundry.colors
    // The legend is hidden from accessibility services because each slot's description already
    // states free, yours, booked or in use.
    Row(
        Modifier.padding(horizontal = 4.dp).clearAndSetSemantics { },
        horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        LegendItem("Free") {
            // This draws a smaller copy of the Free slot's dashed ring and insets it by half the
            // stroke in the same way.
            Box(Modifier.size(14.dp).drawBehind {
                val stroke = Stroke(width = 1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx())))
                drawCircle(c.steel, radius = size.minDimension / 2f - stroke.width / 2f, style = stroke)
            })
        }
        LegendItem("Yours") { Box(Modifier.size(14.dp).clip(CircleShape).background(c.blue)) }
        LegendItem("Booked") { Box(Modifier.size(14.dp).clip(CircleShape).background(c.ink)) }
        LegendItem("In use") { Box(Modifier.size(14.dp).clip(CircleShape).background(c.red)) }
    }
}

@Composable
private fun LegendItem(label: String, content: @Composable () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        content()
        Text(label, color = Laundry.colors.secondary, fontSize = 12.sp)
    }
}

// Width of the hour-label gutter; the machine header row starts with a spacer of the same width.
private val HOUR_COLUMN = 48.dp

/** A group of the screen's rows, inset from its sides. */
@Composable
private fun Block(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)

/**
 * The shown day ([selected], a key of [days]) between a back and a forward arrow, which call [onStep]
 * with -1 and 1; an arrow past either end is off. [compact] makes the arrows smaller.
 */
@Composable
private fun DayNavigationTitle(days: List<Day>, selected: String, compact: Boolean, onStep: (Int) -> Unit, label: @Composable (Day) -> Unit) {
    val c = Laundry.colors
    // If selected is not among the days, index is -1. The label is then skipped, the back arrow is
    // off, and the forward arrow is on when there are two or more days.
    val index = days.indexOfFirst { it.key == selected }
    val arrow = Modifier.size(if (compact) 32.dp else 44.dp)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton({ onStep(-1) }, arrow, enabled = index > 0) {
            // The tint follows the same condition as enabled, so a disabled arrow looks muted.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Previous day", tint = if (index > 0) c.blue else c.tertiary)
        }
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { days.getOrNull(index)?.let { label(it) } }
        IconButton({ onStep(1) }, arrow, enabled = index < days.size - 1) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Next day", tint = if (index < days.size - 1) c.blue else c.tertiary)
        }
    }
}

/**
 * [content] for the day at [index] of [count]: a swipe to the left shows the next day, a swipe to the
 * right the previous one, none past either end.
 */
@Composable
private fun SwipeableDay(onNext: () -> Unit, onPrevious: () -> Unit, index: Int, count: Int, content: @Composable () -> Unit) {
    // The gesture block restarts only when index or count changes. Reading through these states
    // lets it still call the latest lambdas passed in.
    val next by rememberUpdatedState(onNext)
    val previous by rememberUpdatedState(onPrevious)
    // The swipe threshold is converted to pixels once for the current density, because the drag
    // amounts it is compared with are in pixels.
    val threshold = with(LocalDensity.current) { 56.dp.toPx() }
    Box(
        Modifier.fillMaxWidth().pointerInput(index, count) {
            // Drag distance builds up across one gesture, and leftward movement is negative. For
            // example, at index 1 of 7, a drag totalling -60dp passes the 56dp threshold and calls
            // next.
            var drag = 0f
            detectHorizontalDragGestures(
                onDragStart = { drag = 0f },
                onDragEnd = {
                    if (drag <= -threshold && index < count - 1) next()
                    else if (drag >= threshold && index > 0) previous()
                },
            ) { _, amount -> drag += amount }
        },
    ) { content() }
}

/** How long ago [ms] was, like "3 min ago", read again each minute; null within the first minute. */
@Composable
private fun relativeTime(ms: Long): String? {
    // Integer division floors to whole minutes. For example, 59,999 ms gives 0 and returns null,
    // 125 minutes gives "2 h ago", and a fetchedAt later than now also falls under 1 and returns
    // null.
    val minutes = (rememberNow(60_000) - ms) / 60_000
    return when {
        minutes < 1 -> null
        minutes < 60 -> "$minutes min ago"
        else -> "${minutes / 60} h ago"
    }
}
