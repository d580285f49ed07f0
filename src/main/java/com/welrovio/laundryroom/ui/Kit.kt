/*
 * The app's small design kit: texts, glass cards, pill buttons, titles, sections, toggles and tags.
 * Everything reads its colours from Laundry.colors, so it works only inside LaundryTheme.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text as M3Text
import com.welrovio.laundryroom.data.tr

/**
 * The ui package's Text: shows [text] translated with [tr]. Files that import material3's Text
 * keep that one; user content goes through [RawText].
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontStyle: FontStyle? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
) {
    M3Text(
        tr(text), modifier, color = color, fontSize = fontSize, fontStyle = fontStyle,
        fontWeight = fontWeight, fontFamily = fontFamily, letterSpacing = letterSpacing,
        textDecoration = textDecoration, textAlign = textAlign, lineHeight = lineHeight,
        overflow = overflow, softWrap = softWrap, maxLines = maxLines,
    )
}

/** Styled text is shown as built, without translation. */
@Composable
fun Text(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
) {
    M3Text(text, modifier, color = color, fontSize = fontSize, overflow = overflow, maxLines = maxLines)
}

/** Shows [text] as it is (names, posts, numbers): no translation. */
@Composable
fun RawText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
) {
    M3Text(
        text, modifier, color = color, fontSize = fontSize, fontWeight = fontWeight,
        lineHeight = lineHeight, overflow = overflow, maxLines = maxLines,
    )
}

/**
 * A rounded glass pane; [tint] lays a colour over the glass. The content stacks in a column,
 * [spacing] apart; [topMargin] is room above the card, outside it.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    tint: Color? = null,
    radius: Dp = 20.dp,
    padding: Dp = 16.dp,
    spacing: Dp = 10.dp,
    topMargin: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = Laundry.colors
    val shape = RoundedCornerShape(radius)
    Column(
        Modifier
            .padding(top = topMargin)
            .then(modifier)
            .clip(shape)
            .background(c.glass)
            .then(if (tint != null) Modifier.background(tint) else Modifier)
            .border(1.dp, c.glassBorder, shape)
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}

/**
 * The filled pill button: blue unless [color] is given; [primary] = false gives the soft blue
 * variant. [leading] draws before the label and is told whether the button is enabled.
 */
@Composable
fun PillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leading: (@Composable (enabled: Boolean) -> Unit)? = null,
    color: Color? = null,
    primary: Boolean = true,
) {
    val c = Laundry.colors
    val fill = when {
        !enabled -> c.pane
        color != null -> color
        primary -> c.blue
        else -> c.blueSoft
    }
    val ink = when {
        !enabled -> c.secondary
        primary || color != null -> c.onAccent
        else -> c.blue
    }
    Surface(onClick = onClick, modifier = modifier, enabled = enabled, shape = CircleShape, color = fill) {
        Row(
            Modifier.padding(horizontal = 18.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leading?.invoke(enabled)
            Text(text, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        }
    }
}

/** Trailing-lambda form, `PillButton("Closed") {}`. */
@Composable
fun PillButton(text: String, onClick: () -> Unit) = PillButton(text, onClick, Modifier)

/** The outlined pill button over glass; [color] recolours label and outline (e.g. red for removals). */
@Composable
fun OutlinePillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color? = null,
) {
    val c = Laundry.colors
    val ink = if (enabled) color ?: c.blue else c.secondary
    Surface(
        onClick = onClick, modifier = modifier, enabled = enabled, shape = CircleShape, color = c.glass,
        border = BorderStroke(1.5.dp, if (enabled) ink.copy(alpha = 0.55f) else c.steel),
    ) {
        Text(
            text, Modifier.padding(horizontal = 16.dp, vertical = 9.dp), color = ink, fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
        )
    }
}

/** Trailing-lambda form, `OutlinePillButton("Cancel") { … }`. */
@Composable
fun OutlinePillButton(text: String, onClick: () -> Unit) = OutlinePillButton(text, onClick, Modifier)

/** A small pill for rows of actions; [accent] fills it blue, [badge] shows a count beside the label. */
@Composable
fun IconPillButton(text: String, accent: Boolean = false, badge: String? = null, onClick: () -> Unit) {
    val c = Laundry.colors
    Surface(
        onClick = onClick, shape = CircleShape, color = if (accent) c.blue else c.glass,
        border = if (accent) null else BorderStroke(1.dp, c.glassBorder),
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text, color = if (accent) c.onAccent else c.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            if (badge != null) {
                RawText(
                    badge, Modifier.clip(CircleShape).background(c.red).padding(horizontal = 6.dp, vertical = 1.dp),
                    color = c.onAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** White filled pill for answers on a red (alert) card. */
@Composable
fun WhiteButton(text: String, onClick: () -> Unit) {
    Surface(onClick = onClick, shape = CircleShape, color = Color.White) {
        Text(
            text, Modifier.padding(horizontal = 18.dp, vertical = 10.dp), color = Laundry.colors.red,
            fontSize = 15.sp, fontWeight = FontWeight.Bold,
        )
    }
}

/** See-through pill with a white outline, the lesser action on a red card. */
@Composable
fun GhostWhiteButton(text: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick, shape = CircleShape, color = Color.Transparent,
        border = BorderStroke(1.5.dp, Color.White.copy(alpha = 0.7f)),
    ) {
        Text(
            text, Modifier.padding(horizontal = 16.dp, vertical = 9.dp), color = Color.White,
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Material's outlined button in the kit's pill shape and colours; the caller lays out the row. */
@Composable
fun LaundryOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    val c = Laundry.colors
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        shape = CircleShape,
        colors = ButtonDefaults.outlinedButtonColors(containerColor = c.glass, contentColor = c.ink),
        border = BorderStroke(1.5.dp, c.steel),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
        content = content,
    )
}

/** The big title at the top of a screen. */
@Composable
fun ScreenTitle(title: String, modifier: Modifier = Modifier) {
    Text(
        title, modifier.semantics { heading() }, color = Laundry.colors.ink, fontSize = 28.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** A small upper-case label above a group of cards. */
@Composable
fun SectionTitle(text: String) {
    RawText(
        tr(text).uppercase(), Modifier.padding(top = 8.dp).semantics { heading() },
        color = Laundry.colors.secondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
    )
}

/** A plain subheading between list items. */
@Composable
fun SubHeading(text: String) {
    Text(
        text, Modifier.padding(top = 12.dp, bottom = 4.dp).semantics { heading() },
        color = Laundry.colors.secondary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
    )
}

/** A titled glass card; [footnote] is the grey explanation under the card. */
@Composable
fun Section(title: String? = null, footnote: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (title != null) SectionTitle(title)
        GlassCard(Modifier.fillMaxWidth(), content = content)
        if (footnote != null) {
            Text(
                footnote, Modifier.padding(horizontal = 4.dp), color = Laundry.colors.secondary,
                fontSize = 13.sp, lineHeight = 18.sp,
            )
        }
    }
}

/**
 * A switch row: [label] with an optional [desc] under it and an optional leading icon
 * ([icon], or the drawable [iconRes]). The whole row toggles.
 */
@Composable
fun ToggleRow(
    label: String,
    desc: String? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    iconRes: Int? = null,
) {
    val c = Laundry.colors
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val iconTint = if (enabled) c.blue else c.secondary
        if (icon != null) Icon(icon, null, Modifier.size(22.dp), tint = iconTint)
        else if (iconRes != null) Icon(painterResource(iconRes), null, Modifier.size(22.dp), tint = iconTint)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, color = if (enabled) c.ink else c.secondary, fontSize = 16.sp)
            if (desc != null) Text(desc, color = c.secondary, fontSize = 13.sp, lineHeight = 18.sp)
        }
        Switch(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = c.blue, checkedThumbColor = c.onAccent),
        )
    }
}

/** Trailing-lambda form, `ToggleRow("Post anonymously", null, on) { … }`. */
@Composable
fun ToggleRow(label: String, desc: String?, checked: Boolean, onCheckedChange: (Boolean) -> Unit) =
    ToggleRow(label, desc, checked, onCheckedChange, enabled = true)

/** A small coloured label, e.g. "Admin" or "Waiting". */
@Composable
fun Tag(text: String, color: Color) {
    Text(
        text, Modifier.clip(CircleShape).background(color.copy(alpha = 0.14f)).padding(horizontal = 8.dp, vertical = 3.dp),
        color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
    )
}
