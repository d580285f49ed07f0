package com.welrovio.laundryroom.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.welrovio.laundryroom.data.tr
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Pivot of the dial in the 220-unit-wide design space. CY lies below the 124-unit-tall face, so
 * only the top of the dial's circle shows.
 */
private const val CX = 110f
private const val CY = 170f
/**
 * Degrees of dial rotation covering the full 0..maxMin range, so one minute turns SPAN / maxMin
 * degrees (5° when maxMin is 60).
 */
private const val SPAN = 300f

private val MeterRed = Color(0xFFD0392F)

// Domed (half-ellipse) crown with a flat bottom. Shadow/clip/border all trace this so they agree.
private val HalfEllipse = GenericShape { size, _ ->
    moveTo(0f, size.height)
    // The bounding rect is twice the shape's height, so sweeping 180°→360° traces only the upper
    // half of the ellipse, which exactly fills the box.
    arcTo(Rect(0f, 0f, size.width, size.height * 2f), 180f, 180f, false)
    lineTo(size.width, size.height)
    close()
}

/**
 * Parking-meter style dial: a domed face with a rotating minute dial, red EXPIRED flag,
 * monospaced countdown, selection needle, and gloss. Works both as a passive gauge (live
 * countdown) and, when [onSet] is given, as a setter turned by dragging around the dial.
 *
 * @param selected the "set a timer" selection, used only before a timer is running.
 * @param expiresAt when non-null, shows the live countdown instead of [selected].
 * @param now the ticking clock that drives the countdown and the overtime math.
 * @param onTurn fires as the dial crosses a step while dragging.
 * @param onSet fires once when the user lets go, with the chosen minutes.
 */
@Composable
fun ParkingMeter(
    maxMinutes: Int,
    selected: Int?,
    expiresAt: Long?,
    now: Long,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    width: Dp = if (compact) 140.dp else 220.dp,
    step: Int = 1,
    title: String = "Timer in minutes",
    onTurn: ((Int) -> Unit)? = null,
    onSet: ((Int) -> Unit)? = null,
) {
    val colors = Laundry.colors
    val context = LocalContext.current
    // A floor of 5 keeps every `/ maxMin` in the angle math nonzero and the 1..maxMin drag range
    // non-empty. For example, maxMinutes = 0 gives 5.
    val maxMin = maxOf(5, maxMinutes)

    // Live "turning" value (fractional minutes) while the user drags. Drives the dial angle
    // immediately; reported through onSet only on release.
    var adjusting by remember { mutableStateOf<Float?>(null) }

    val remaining = expiresAt?.let { it - now }
    // A drag in progress hides the expired state, so the user can turn a new time on an expired
    // meter.
    val expired = adjusting == null && remaining != null && remaining <= 0
    val dialMin = when {
        // `!!` is needed because a delegated `var` is never smart-cast after the null check.
        adjusting != null -> adjusting!!
        // Converts milliseconds to fractional minutes and caps them so the dial never turns past
        // its last tick. For example, 90_000 ms gives 1.5.
        remaining != null -> if (expired) 0f else minOf(maxMin.toFloat(), remaining / 60_000f)
        else -> selected?.toFloat() ?: 0f
    }
    // Negative angle: the face turns counter-clockwise so the chosen minute sits under the fixed needle.
    val dialAngleAnim by animateFloatAsState(
        targetValue = dialMin * -SPAN / maxMin,
        animationSpec = if (adjusting != null) snap() else spring(dampingRatio = 0.62f, stiffness = 180f),
        label = "dial",
    )
    val flagAnim by animateFloatAsState(
        targetValue = if (expired) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.45f, stiffness = 260f),
        label = "flag",
    )

    // The meter is in setting mode while dragging, or when a selection exists and no timer is
    // running. A running timer outranks `selected`.
    val setting = adjusting != null || (expiresAt == null && selected != null)
    val mins = when {
        adjusting != null -> snapTo(adjusting!!, step, maxMin)
        selected != null -> selected
        else -> 0
    }
    val mainText: String
    val subText: String
    when {
        setting -> {
            mainText = tr("$mins min")
            subText = tr("done at ${clockTime(context, now + mins * 60_000L)}")
        }
        expired -> {
            // `remaining` is negative here, so negating it gives the time since expiry. For
            // example, -61_000 ms gives "+1:01".
            mainText = "+${mmss(-(remaining ?: 0L))}"
            subText = tr("overtime")
        }
        remaining != null -> {
            mainText = mmss(remaining)
            subText = tr("done at ${clockTime(context, expiresAt!!)}")
        }
        else -> {
            mainText = "--:--"
            subText = ""
        }
    }
    val expiredTxt = tr("EXPIRED")

    val meterShape = HalfEllipse
    val innerFill = if (colors.isDark) Color(0xFF2A2D2F) else Color(0xFFFBF7EE)
    val faceFill = if (colors.isDark) Color(0xFFECE6DA) else Color(0xFF26231F)
    val shell = Brush.verticalGradient(
        listOf(
            Color.White.copy(alpha = if (colors.isDark) 0.16f else 0.62f),
            Color.White.copy(alpha = if (colors.isDark) 0.05f else 0.22f),
        ),
    )
    // Overtime picks up the flag red; otherwise the rim stays neutral.
    val rim = when {
        expired -> MeterRed.copy(alpha = 0.55f)
        else -> Color.White.copy(alpha = if (colors.isDark) 0.18f else 0.75f)
    }
    val measurer = rememberTextMeasurer()

    // Pointer-input coroutines capture their first composition's lambdas; route the live ones through.
    val curSet by rememberUpdatedState(onSet)
    val curTurn by rememberUpdatedState(onTurn)
    // The min value a drag starts from. Read by the gesture coroutine keyed on maxMin/step only,
    // so without this it would freeze at whatever `remaining` was when the gesture was set up.
    val currentMin by rememberUpdatedState(
        when {
            selected != null && expiresAt == null -> selected.toFloat()
            // Rounds the running time up to whole minutes, with a floor of 1, so a drag always
            // starts inside the 1..maxMin range. For example, 90_000 ms starts at 2.
            remaining != null -> maxOf(1f, ceil(remaining / 60_000f))
            else -> 1f
        },
    )
    // Whole minutes reported to accessibility as the current progress value.
    val progressMin = if (setting) mins.toFloat() else maxOf(0f, ceil((remaining ?: 0L) / 60_000f))
    // Semantics live on the whole shell so TalkBack reports the same texts sighted users see.
    Box(
        modifier = modifier
            .width(width)
            .shadow(
                elevation = if (compact) 4.dp else 8.dp,
                shape = meterShape,
                clip = false,
                ambientColor = if (expired) MeterRed else Color.Black,
                spotColor = if (expired) MeterRed else Color.Black,
            )
            .clip(meterShape)
            .background(shell)
            .border(1.dp, rim, meterShape)
            .padding(
                start = if (compact) 5.dp else 7.dp,
                top = if (compact) 5.dp else 7.dp,
                end = if (compact) 5.dp else 7.dp,
                bottom = if (compact) 4.dp else 6.dp,
            )
            .semantics(mergeDescendants = true) {
                contentDescription = tr(title)
                stateDescription = listOf(mainText, subText).filter { it.isNotEmpty() }.joinToString(", ")
                // TalkBack can't perform the drag gesture, so expose setting the value directly.
                if (onSet != null) {
                    progressBarRangeInfo = ProgressBarRangeInfo(progressMin, 1f..maxMin.toFloat())
                    setProgress { v ->
                        curSet?.invoke(snapTo(v, step, maxMin))
                        true
                    }
                }
            },
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(220f / 124f)
                .then(
                    if (onSet == null) {
                        Modifier
                    } else {
                        // Keyed only on maxMin and step, so the gesture restarts only when the
                        // scale changes. Every other input is read through the
                        // rememberUpdatedState values above.
                        Modifier.pointerInput(maxMin, step) {
                            // Per-gesture state lives in this coroutine and is reset in
                            // onDragStart.
                            var lastAngle = 0f
                            var value = 1f
                            var wound = false
                            detectDragGestures(
                                onDragStart = { position ->
                                    lastAngle = pointerAngle(size, position)
                                    value = currentMin
                                    wound = false
                                },
                                onDragEnd = {
                                    val v = adjusting
                                    adjusting = null
                                    if (wound && v != null) curSet?.invoke(snapTo(v, step, maxMin))
                                },
                                onDragCancel = {
                                    // Same as onDragEnd minus the commit — an interrupted gesture
                                    // shouldn't set a timer the user never released.
                                    adjusting = null
                                },
                            ) { change, _ ->
                                change.consume()
                                val angle = pointerAngle(size, change.position)
                                var delta = angle - lastAngle
                                lastAngle = angle
                                // Unwraps across the ±180° seam of atan2. Moving from 170° to
                                // -170° is a raw delta of -340, which becomes +20.
                                if (delta > 180f) delta -= 360f
                                if (delta < -180f) delta += 360f
                                // Any real movement confirms a deliberate turn, not a tap that
                                // happened to get past the touch slop — see `wound` above.
                                if (abs(delta) > 0.01f) wound = true
                                // A clockwise drag lowers the value because the face turns the
                                // opposite way. A drag of SPAN degrees moves maxMin minutes, so
                                // with maxMin 60 a 5° drag is 1 minute.
                                value = (value - delta * maxMin / SPAN).coerceIn(1f, maxMin.toFloat())
                                val prevStep = adjusting?.let { snapTo(it, step, maxMin) }
                                adjusting = value
                                val nextStep = snapTo(value, step, maxMin)
                                // onTurn fires on the first move of a drag and then only when the
                                // snapped step changes, not on every pointer event.
                                if (prevStep == null || nextStep != prevStep) curTurn?.invoke(nextStep)
                            }
                        }
                    },
                ),
        ) {
            // Scale factor from design units to pixels. All geometry is written in the 220×124
            // space and multiplied by k.
            val k = size.width / 220f
            val outerShape = Path().apply {
                moveTo(0f, 124f * k)
                // Ellipse centre at y = 124 with a half-height of 118, so the dome's top sits 6
                // units below the box edge and its base meets the bottom at 124.
                arcTo(Rect(0f, 6f * k, 220f * k, 242f * k), 180f, 180f, false)
                close()
            }

            clipPath(outerShape) {
                drawRect(innerFill)
                // Rotating about the off-screen pivot swings the dial's arc past the fixed needle
                // at the top.
                withTransform({ rotate(dialAngleAnim, pivot = Offset(CX * k, CY * k)) }) {
                    drawDial(k, maxMin, faceFill, measurer)
                }

                // Brushed-steel cylinder shading across the face.
                drawRect(
                    Brush.horizontalGradient(
                        0f to innerFill,
                        0.05f to innerFill,
                        0.24f to innerFill.copy(alpha = 0f),
                        0.76f to innerFill.copy(alpha = 0f),
                        0.95f to innerFill,
                        1f to innerFill,
                    ),
                )

                if (flagAnim > 0.01f) {
                    // Pivot at the flag's top edge (y = 60), so the spring unrolls it downward.
                    withTransform({ scale(1f, flagAnim, pivot = Offset(CX * k, 60f * k)) }) {
                        val cr = 4f * k
                        drawRoundRect(
                            color = MeterRed,
                            topLeft = Offset(66f * k, 60f * k),
                            size = Size(88f * k, 20f * k),
                            cornerRadius = CornerRadius(cr, cr),
                        )
                        val flag = measurer.measure(
                            expiredTxt,
                            TextStyle(
                                color = Color.White,
                                fontSize = (11f * k).toSp(),
                                fontWeight = FontWeight.ExtraBold,
                                letterSpacing = (1.5f * k).toSp(),
                            ),
                        )
                        // Centred on the flag's midline: 60 + 20 / 2 = 70.
                        drawText(flag, topLeft = Offset(CX * k - flag.size.width / 2f, 70f * k - flag.size.height / 2f))
                    }
                }

                val mainCol = if (expired) MeterRed else faceFill
                val time = measurer.measure(
                    mainText,
                    TextStyle(
                        color = mainCol,
                        fontSize = (21f * k).toSp(),
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    ),
                )
                drawText(time, topLeft = Offset(CX * k - time.size.width / 2f, 92f * k - time.size.height / 2f))

                if (subText.isNotEmpty()) {
                    val sub = measurer.measure(
                        subText,
                        TextStyle(
                            color = if (expired) MeterRed else faceFill.copy(alpha = 0.6f),
                            fontSize = (9.5f * k).toSp(),
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                    drawText(sub, topLeft = Offset(CX * k - sub.size.width / 2f, 111f * k - sub.size.height / 2f))
                }

                // Selection needle.
                val tri = Path().apply {
                    moveTo(103f * k, 10f * k)
                    lineTo(117f * k, 10f * k)
                    lineTo(CX * k, 24f * k)
                    close()
                }
                drawPath(tri, color = MeterRed)
                drawLine(
                    color = MeterRed,
                    start = Offset(CX * k, 24f * k),
                    end = Offset(CX * k, 34f * k),
                    strokeWidth = 1.5f * k,
                )

                // Gloss: soft top band, then a bright curved sweep.
                drawRect(
                    Brush.verticalGradient(
                        0f to Color.White.copy(alpha = 0.32f),
                        0.42f to Color.White.copy(alpha = 0.04f),
                        0.43f to Color.Transparent,
                        1f to Color.White.copy(alpha = 0.1f),
                    ),
                )
                val sweep = Path().apply {
                    moveTo(26f * k, 70f * k)
                    cubicTo(40f * k, 34f * k, 78f * k, 14f * k, 122f * k, 12f * k)
                    cubicTo(86f * k, 22f * k, 52f * k, 42f * k, 34f * k, 76f * k)
                    close()
                }
                drawPath(sweep, color = Color.White.copy(alpha = 0.22f))
            }

            // Drawn outside clipPath so the full stroke width stays visible instead of being
            // clipped to its inner half.
            drawPath(outerShape, Color.Black.copy(alpha = 0.18f), style = Stroke(width = 1f))
        }
    }
}

// Angle of a touch point around the dial's pivot, in degrees clockwise from straight up.
private fun pointerAngle(size: IntSize, p: Offset): Float {
    val k = size.width / 220f
    // The arguments are swapped (x, -y) and y is negated for screen coordinates, which gives 0°
    // straight up and positive angles clockwise, matching `rotate`.
    return Math.toDegrees(atan2((p.x - CX * k).toDouble(), -(p.y - CY * k).toDouble())).toFloat()
}

private fun tickPoint(k: Float, angle: Float, r: Float): Offset {
    val rad = angle * PI.toFloat() / 180f
    // Uses the same clockwise-from-up convention as pointerAngle. r is in design units, and the
    // point is scaled by k only at the end.
    return Offset((CX + r * sin(rad)) * k, (CY - r * cos(rad)) * k)
}

// Clock-face ticks and numbers around the dome, in a 220-unit wide design space scaled by k.
private fun DrawScope.drawDial(k: Float, maxMin: Int, inkBase: Color, measurer: TextMeasurer) {
    // Dials of 60 minutes or less get a tick every minute. Longer dials tick every 5 minutes to
    // avoid crowding.
    val minorEvery = if (maxMin <= 60) 1 else 5
    val majorEvery = if (maxMin <= 60) 5 else if (maxMin <= 120) 10 else 30

    fun scale(min: Float): Float = min * SPAN / maxMin
    // The red warning band covers the first 8% of the range, and at least 1 minute. With maxMin 60
    // that is 4.8 minutes, or 24°.
    val warnEnd = scale(max(1f, maxMin * 0.08f))
    // Rect centre is (-36 + 146, 24 + 146) = (CX, CY) with radius 146, so the arc runs concentric
    // with the ticks. drawArc's -90° points straight up.
    drawArc(
        color = MeterRed,
        startAngle = -90f,
        sweepAngle = warnEnd,
        useCenter = false,
        topLeft = Offset(-36f * k, 24f * k),
        size = Size(292f * k, 292f * k),
        style = Stroke(width = 8f * k),
    )

    val numStyle = TextStyle(color = inkBase, fontSize = (13f * k).toSp(), fontWeight = FontWeight.Bold)
    var min = 0
    // Inclusive of maxMin, so the last tick is drawn when maxMin is a multiple of minorEvery.
    while (min <= maxMin) {
        val angle = scale(min.toFloat())
        val major = min % majorEvery == 0
        drawLine(
            color = if (major) inkBase else inkBase.copy(alpha = 0.5f),
            start = tickPoint(k, angle, if (major) 134f else 141f),
            end = tickPoint(k, angle, 150f),
            strokeWidth = (if (major) 2.6f else 1.1f) * k,
            cap = StrokeCap.Round,
        )
        if (major) {
            val pt = tickPoint(k, angle, 121f)
            val label = measurer.measure(min.toString(), numStyle)
            // drawText has no rotation of its own, so rotate the canvas around the label's slot.
            withTransform({ rotate(angle, pivot = pt) }) {
                drawText(label, topLeft = Offset(pt.x - label.size.width / 2f, pt.y - label.size.height / 2f))
            }
        }
        min += minorEvery
    }
}

/**
 * Rounds to the nearest step, then clamps, so the result is never below one step. With step 5,
 * 12.4 gives 10 and 0.3 gives 5.
 */
private fun snapTo(value: Float, step: Int, maxMin: Int): Int =
    ((value / step).roundToInt() * step).coerceIn(step, maxMin)

// Countdown as M:SS, or H:MM:SS once it is an hour or more out.
private fun mmss(ms: Long): String {
    // Rounds up to whole seconds so the display shows 0:01 until the time has fully run out. For
    // example, 1 ms gives 1 second. Negative input shows 0:00.
    val total = kotlin.math.max(0L, (ms + 999) / 1000)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    // For example, 3_725_000 ms gives "1:02:05" and 65_000 ms gives "1:05".
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
