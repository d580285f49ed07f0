package com.welrovio.laundryroom.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.DoorTone
import com.welrovio.laundryroom.data.MachineKind
import com.welrovio.laundryroom.data.Markdown
import com.welrovio.laundryroom.data.ToneCap
import com.welrovio.laundryroom.services.Arts
import androidx.compose.material3.Text as M3Text

// ─────────────────────────────── chips and pills ────────────────────────────────

/**
 * The shared chip: glass when off, filled with [selectedColor] when on. The label is translated.
 */
@Composable
private fun ChipBase(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selectedColor: Color = Laundry.colors.blue,
    shape: Shape = CircleShape,
    role: Role = Role.RadioButton,
    contentDescription: String? = null,
) {
    val c = Laundry.colors
    Box(
        modifier
            .clip(shape)
            .background(if (selected) selectedColor else c.glass)
            .border(1.dp, if (selected) selectedColor else c.glassBorder, shape)
            .selectable(selected, role = role, onClick = onClick)
            .then(if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) c.onAccent else c.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A selectable pill in a row of choices. */
@Composable
fun Pill(label: String, selected: Boolean, onClick: () -> Unit) = ChipBase(label, selected, onClick)

/** A small badge pill: [text] in [color] on [background]. */
@Composable
fun Pill(text: String, color: Color, background: Color) {
    Text(
        text,
        modifier = Modifier.clip(CircleShape).background(background).padding(horizontal = 10.dp, vertical = 4.dp),
        color = color,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** An on/off pill: a tick and [onLabel] when on, an empty circle and [offLabel] when off. */
@Composable
fun TogglePill(on: Boolean, onLabel: String, offLabel: String, onToggle: () -> Unit) {
    val c = Laundry.colors
    Row(
        Modifier
            .clip(CircleShape)
            .background(if (on) c.blueSoft else c.glass)
            .border(1.dp, if (on) c.blue else c.glassBorder, CircleShape)
            .toggleable(on, role = Role.Switch) { onToggle() }
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(18.dp).clip(CircleShape).background(if (on) c.blue else c.steel),
            contentAlignment = Alignment.Center,
        ) {
            if (on) Icon(Icons.Filled.Check, null, Modifier.size(13.dp), tint = c.onAccent)
        }
        Text(if (on) onLabel else offLabel, color = c.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** One segment of an even row of choices; [contentDescription] is what a screen reader says. */
@Composable
fun ChoiceChip(
    label: String,
    selected: Boolean,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) = ChipBase(label, selected, onClick, modifier, shape = RoundedCornerShape(14.dp), contentDescription = contentDescription)

/** A choice chip in the safety forms (floors, templates, kinds). */
@Composable
fun SafetyChip(label: String, selected: Boolean, onClick: () -> Unit) = ChipBase(label, selected, onClick)

/** A choice chip in a form's option row. */
@Composable
fun OptionChip(text: String, selected: Boolean, onClick: () -> Unit) = ChipBase(text, selected, onClick)

/** A choice chip that fills with [selectedColor] when picked. */
@Composable
fun FeatureChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    selectedColor: Color = Laundry.colors.blue,
) = ChipBase(label, selected, onClick, selectedColor = selectedColor)

/** An on/off filter pill; several can be on at once. */
@Composable
fun FilterPill(label: String, selected: Boolean, onClick: () -> Unit) =
    ChipBase(label, selected, onClick, role = Role.Checkbox)

/** A tag or timing choice in the announcement editor. */
@Composable
fun TagChoice(label: String, selected: Boolean, onClick: () -> Unit) = ChipBase(label, selected, onClick)

/** A tone verdict as a pill: a dot in the tone's colour, then the label. */
@Composable
fun ToneCapView(cap: ToneCap) {
    val c = Laundry.colors
    val tint = when (cap.tone) {
        "good" -> c.good
        "warn" -> c.amber
        "bad" -> c.red
        else -> c.secondary
    }
    Row(
        Modifier.clip(CircleShape).background(tint.copy(alpha = 0.14f)).padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(tint))
        Text(cap.label, color = tint, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

// ─────────────────────────────── art and machines ────────────────────────────────

/**
 * The art named [art] from [Arts] in a [size] square. Without art, [content] stands in, or a plain
 * rounded square when there is none.
 */
@Composable
fun ArtIcon(
    art: String?,
    size: Dp = 24.dp,
    tint: Color? = null,
    contentDescription: String? = null,
    content: (@Composable () -> Unit)? = null,
) {
    val context = LocalContext.current
    val px = with(LocalDensity.current) { size.roundToPx() }
    // Reading the revision redraws the icon after a sync.
    val revision = Arts.revision
    val bitmap = remember(art, px, revision) { Arts.bitmap(context, art, px) }
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        when {
            bitmap != null -> Image(
                bitmap.asImageBitmap(), contentDescription, Modifier.size(size),
                colorFilter = tint?.let { ColorFilter.tint(it) },
            )
            content != null -> content()
            else -> Box(Modifier.size(size * 0.8f).clip(RoundedCornerShape(size / 4)).background(Laundry.colors.pane))
        }
    }
}

/** Wide art (a logo) [height] tall, its width following the art; [fallback] when there is none. */
@Composable
fun WideArt(
    art: String?,
    height: Dp,
    contentDescription: String? = null,
    fallback: @Composable () -> Unit = {},
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val heightPx = with(density) { height.roundToPx() }
    val maxWidthPx = with(density) { 180.dp.roundToPx() }
    val revision = Arts.revision
    val bitmap = remember(art, heightPx, revision) { Arts.wide(context, art, heightPx, maxWidthPx) }
    if (bitmap != null) {
        Image(
            bitmap.asImageBitmap(), contentDescription,
            Modifier.height(height).widthIn(max = 180.dp),
            contentScale = ContentScale.Fit,
        )
    } else {
        fallback()
    }
}

/** The colour a machine in this state is shown in. */
@Composable
fun DoorTone.accent(): Color {
    val c = Laundry.colors
    return when (this) {
        DoorTone.Idle -> c.good
        DoorTone.Busy -> c.blue
        DoorTone.Mine -> c.teal
        DoorTone.Reserved -> c.amber
        DoorTone.Broken -> c.red
    }
}

/**
 * A machine's front: a rounded body with a control strip and a window tinted by [tone], round for
 * washers and dryers, square for a cabinet. [size] gives a square; [height] a slightly narrower front.
 */
@Composable
fun MachineDoor(kind: MachineKind, tone: DoorTone, size: Dp = 56.dp, height: Dp? = null) {
    val c = Laundry.colors
    val accent = tone.accent()
    val box = if (height != null) Modifier.height(height).aspectRatio(0.86f) else Modifier.size(size)
    Canvas(box) {
        val w = this.size.width
        val h = this.size.height
        val corner = CornerRadius(w * 0.18f)
        drawRoundRect(c.pane, cornerRadius = corner)
        drawRoundRect(c.steel, cornerRadius = corner, style = Stroke(w * 0.03f))
        // Control strip: a line under the top, with a light in the tone's colour.
        val strip = h * 0.22f
        drawLine(c.steel, Offset(w * 0.08f, strip), Offset(w * 0.92f, strip), strokeWidth = w * 0.02f)
        drawCircle(accent, w * 0.045f, Offset(w * 0.78f, strip / 2))
        drawCircle(c.steel, w * 0.035f, Offset(w * 0.2f, strip / 2))
        val center = Offset(w / 2, strip + (h - strip) / 2)
        val r = minOf(w, h - strip) * 0.34f
        if (kind == MachineKind.Cabinet) {
            val topLeft = Offset(center.x - r, center.y - r)
            drawRoundRect(accent.copy(alpha = 0.18f), topLeft, Size(r * 2, r * 2), CornerRadius(r * 0.3f))
            drawRoundRect(accent, topLeft, Size(r * 2, r * 2), CornerRadius(r * 0.3f), Stroke(r * 0.16f))
        } else {
            drawCircle(accent.copy(alpha = 0.18f), r, center)
            // A washer shows water in the lower half of its window.
            if (kind == MachineKind.Washer) {
                drawArc(accent.copy(alpha = 0.35f), 0f, 180f, false, Offset(center.x - r, center.y - r), Size(r * 2, r * 2))
            }
            drawCircle(accent, r, center, style = Stroke(r * 0.18f))
        }
    }
}

// ─────────────────────────────── text ────────────────────────────────

/**
 * [text] in the small Markdown subset of [Markdown]: paragraphs, "- " bullets, **bold**, *italic*
 * and https links (tappable).
 */
@Composable
fun MarkdownText(text: String, modifier: Modifier = Modifier, fontSize: TextUnit = 15.sp) {
    val c = Laundry.colors
    val linkStyle = TextLinkStyles(SpanStyle(color = c.blue, textDecoration = TextDecoration.Underline))
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Markdown.blocks(text).forEach { block ->
            val line = buildAnnotatedString {
                block.spans.forEach { s ->
                    val style = SpanStyle(
                        fontWeight = if (s.bold) FontWeight.Bold else null,
                        fontStyle = if (s.italic) FontStyle.Italic else null,
                    )
                    if (s.link != null) {
                        withLink(LinkAnnotation.Url(s.link, linkStyle)) { withStyle(style) { append(s.text) } }
                    } else {
                        withStyle(style) { append(s.text) }
                    }
                }
            }
            if (block.bullet) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    M3Text("•", color = c.ink, fontSize = fontSize)
                    M3Text(line, Modifier.weight(1f), color = c.ink, fontSize = fontSize)
                }
            } else {
                M3Text(line, color = c.ink, fontSize = fontSize)
            }
        }
    }
}
