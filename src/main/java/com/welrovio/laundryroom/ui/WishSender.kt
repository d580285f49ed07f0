package com.welrovio.laundryroom.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.data.ProfileTexts
import com.welrovio.laundryroom.data.ProfilesPeek
import com.welrovio.laundryroom.store.AppStore
import kotlin.random.Random

/** Sends the chosen wish to the server. */
private class WishSender(
    private val store: AppStore,
    private val person: ProfilesPeek.BdayPerson,
    private val pick: MutableState<String>,
    private val burst: MutableState<Int>,
    private val sending: MutableState<Boolean>,
) {
    /** POSTs the wish, bumps `burst` on success, then clears `sending`. */
    suspend operator fun invoke() {
        val params = mapOf("to" to person.id, "wish" to pick.value)
        val r = store.act("/api/birthday/wish", params)
        // A null result or any ok other than true counts as failure and leaves burst unchanged.
        if (r?.ok == true) burst.value += 1
        // Cleared after every returned result, accepted or not.
        sending.value = false
    }
}

/** The wishes a neighbour picks from. */
private val WISHES = listOf("Happy birthday! 🎉", "Have a great day! 🎂", "All the best! 🥳")

/** Today's birthdays on the floor home, one banner each. */
@Composable
fun BirthdayBanners(store: AppStore, state: LaundryState) {
    for (person in state.profiles?.birthdays.orEmpty()) key(person.id) { BirthdayBanner(store, person) }
}

/**
 * Your own birthday gets the line only; a neighbour's also the wishes to pick from and a Send button.
 * A wish the server takes bursts into confetti over the banner.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BirthdayBanner(store: AppStore, person: ProfilesPeek.BdayPerson) {
    val c = Laundry.colors
    val pick = remember { mutableStateOf(WISHES[0]) }
    val burst = remember { mutableIntStateOf(0) }
    val sending = remember { mutableStateOf(false) }
    Box {
        GlassCard(Modifier.fillMaxWidth(), tint = c.amber.copy(alpha = .12f)) {
            RawText(
                ProfileTexts.birthdays(listOf(if (person.me) "you" else person.name)).orEmpty(),
                color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            )
            if (!person.me) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (wish in WISHES) Pill(wish, pick.value == wish) { pick.value = wish }
                }
                PillButton("Send wish", onClick = {
                    sending.value = true
                    store.launch { WishSender(store, person, pick, burst, sending)() }
                }, enabled = !sending.value)
            }
        }
        Confetti(burst.intValue, Modifier.matchParentSize())
    }
}

/** One piece of confetti: where it flies ([dx] sideways, [lift] up), its colour and how fast it turns. */
private class Piece(val dx: Float, val lift: Float, val color: Int, val spin: Float)

/** A burst of confetti from the middle of [modifier]'s box, played again each time [burst] goes up; nothing at 0. */
@Composable
private fun Confetti(burst: Int, modifier: Modifier) {
    if (burst == 0) return
    val c = Laundry.colors
    val palette = listOf(c.blue, c.red, c.amber, c.green, c.teal, c.orange)
    val progress = remember { Animatable(0f) }
    val pieces = remember(burst) {
        val r = Random(burst)
        List(40) { Piece(r.nextFloat() * 2 - 1, .4f + r.nextFloat() * .8f, r.nextInt(palette.size), r.nextFloat() * 4 - 2) }
    }
    LaunchedEffect(burst) {
        progress.snapTo(0f)
        progress.animateTo(1f, tween(1400, easing = LinearEasing))
    }
    Canvas(modifier) {
        val t = progress.value
        if (t >= 1f) return@Canvas
        val piece = Size(8.dp.toPx(), 4.dp.toPx())
        for (p in pieces) {
            // Out and up from the middle, then down as if falling, fading as the burst ends.
            val at = Offset(
                size.width / 2 + p.dx * size.width / 2 * t,
                size.height / 2 - p.lift * size.height * t + size.height * 1.5f * t * t,
            )
            rotate(p.spin * 360f * t, at) {
                drawRect(palette[p.color], at - Offset(piece.width / 2, piece.height / 2), piece, alpha = 1 - t)
            }
        }
    }
}
