package com.welrovio.laundryroom.ui

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.Cover
import com.welrovio.laundryroom.data.tr
import com.welrovio.laundryroom.services.rememberMedia
import com.welrovio.laundryroom.store.AppStore
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.launch

/** The day chip: short weekday over the day of the month. Nothing for an unparsable date. */
@Composable
private fun DayChip(isoDate: String) {
    // Only an ISO date such as 2024-05-17 parses; anything else draws no chip at all rather than
    // failing.
    val d = runCatching { LocalDate.parse(isoDate) }.getOrNull() ?: return
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.92f))
            .padding(horizontal = 7.dp, vertical = 3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The English short weekday, translated through tr().
        val dow = tr(d.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.UK).take(3)).uppercase()
        Text(dow, color = Color(0xFFC8372D), fontSize = 10.sp, fontWeight = FontWeight.Bold,
            lineHeight = 11.sp)
        Text("${d.dayOfMonth}", color = Color(0xFF1F2D36), fontSize = 17.sp,
            fontWeight = FontWeight.ExtraBold, lineHeight = 18.sp)
    }
}

/**
 * The poster tile. What it shows decides itself:
 *   [imageUrl] or the cover's picture -> that picture, cropped to fill.
 *   nothing                           -> a gradient built from [colors] and an emoji.
 * The picture loses saturation and the tile is washed out when [past].
 */
@Composable
fun PosterView(
    store: AppStore,
    cover: Cover?,
    emoji: String,
    title: String,
    modifier: Modifier = Modifier,
    sub: String? = null,
    day: String? = null,
    corner: String? = null,
    past: Boolean = false,
    imageUrl: String? = null,
    colors: List<String>? = null,
    accessibilityLabel: String? = null,
    onClick: (() -> Unit)? = null,
) {
    // A null cover falls back to Cover.DEFAULT for both its colours and its picture.
    val c = cover ?: Cover.DEFAULT
    val palette = (colors ?: c.colors).map { hexColor(it) }
    // Needs at least one colour. A single colour is repeated as the second stop, so it gives a
    // flat fill instead of a gradient.
    val gradient = Brush.linearGradient(listOf(palette[0], palette.getOrElse(1) { palette[0] }))

    // An explicit imageUrl wins over the cover's own picture.
    val picture = imageUrl ?: c.imageUrl

    // Nothing is loaded when there is no picture. While photo is null, the gradient face below is
    // shown.
    val photo = if (picture != null) rememberMedia(store.mediaApi, picture) else null

    // Constraints are read for maxWidth, which scales the glyph, blob and text. The 4:5 ratio
    // matches the frame used by the cropper.
    BoxWithConstraints(
        modifier = modifier
            .aspectRatio(4f / 5f)
            .clip(RoundedCornerShape(18.dp))
            .background(gradient)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick)
                  else Modifier)
            .then(if (accessibilityLabel != null)
                Modifier.semantics(mergeDescendants = true) { contentDescription = accessibilityLabel }
            else Modifier),
    ) {
        // Children draw in order, each over the last: picture or emoji, then the scrim, the past
        // wash, the chips and finally the text on top.
        if (photo != null) {
            // A real picture, over the gradient.
            Image(
                bitmap = photo,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                colorFilter = if (past)
                    ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0.45f) })
                else null,
            )
            // Read the title and the chips over any photo, light or dark:
            // darken the foot of it, where the text sits, and only that.
            Box(
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.55f)
                    .align(Alignment.BottomCenter)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Black.copy(alpha = 0.72f))
                        )
                    )
            )
        } else {
            // No picture: a deco blob and the glyph, so the poster isn't empty colour.
            Box(
                modifier = Modifier
                    .size(maxWidth * 0.75f)
                    .offset(x = maxWidth * 0.55f, y = -maxWidth * 0.30f)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.14f)),
            )
            // An empty emoji falls back to a sparkle so the glyph is never blank. On a 112dp tile
            // the size is 112 × 0.36 = 40.3sp, just over the 40sp floor. On a 200dp tile it is
            // 72sp.
            Text(
                emoji.ifEmpty { "\u2728" },
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(y = -maxWidth * 0.1f),
                fontSize = (maxWidth.value * 0.36f).coerceIn(40f, 120f).sp,
                lineHeight = (maxWidth.value * 0.40f).coerceIn(44f, 130f).sp,
            )
        }
        // Drawn before the chips and the text, so the wash dims the picture and the emoji but
        // never the labels.
        if (past) Box(Modifier.fillMaxSize().background(Color.White.copy(alpha = 0.18f)))
        if (day != null) {
            Box(Modifier.padding(8.dp).align(Alignment.TopStart)) { DayChip(day) }
        }
        if (corner != null) {
            Text(
                corner,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.38f))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1,
            )
        }
        Column(
            modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Text sizes follow the tile's width, within fixed bounds.
            Text(
                title,
                color = Color.White,
                fontSize = (this@BoxWithConstraints.maxWidth.value * 0.09f).coerceIn(14f, 26f).sp,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = (this@BoxWithConstraints.maxWidth.value * 0.105f).coerceIn(16f, 30f).sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            // A null or blank subtitle drops the line entirely, so the title sits at the foot.
            if (!sub.isNullOrBlank()) {
                Text(
                    sub,
                    color = Color.White.copy(alpha = 0.92f),
                    fontSize = (this@BoxWithConstraints.maxWidth.value * 0.06f).coerceIn(11f, 16f).sp,
                    lineHeight = (this@BoxWithConstraints.maxWidth.value * 0.075f).coerceIn(13f, 19f).sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** A horizontal poster carousel with a heading and a scrolling track. */
@Composable
fun PosterRow(
    title: String,
    moreLabel: String?,
    onMore: () -> Unit,
    count: Int,
    item: @Composable (index: Int, itemWidth: Dp) -> Unit,
) {
    val c = Laundry.colors
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title, modifier = Modifier.weight(1f),
                color = c.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold,
            )
            if (moreLabel != null) {
                Text(
                    moreLabel,
                    modifier = Modifier.clickable(role = Role.Button, onClick = onMore).padding(4.dp),
                    color = c.blue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val wide = maxWidth >= 600.dp
            val gap = if (wide) 40.dp else 20.dp
            val per = if (wide) 4.4f else 2.2f
            // The width is chosen so a partial card peeks at the edge and hints that the row
            // scrolls. On a 400dp phone it is (400 − 20) / 2.2 ≈ 172.7dp: two cards plus the 10dp
            // gap take 355dp, and the third shows in part.
            val itemW = (maxWidth - gap) / per
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Keyed by index, so any remembered state follows the position, not the item.
                repeat(count) { i -> key(i) { item(i, itemW) } }
            }
        }
    }
}

/**
 * A grid of posters: 2 columns under 600dp, 4 from there on, fixed gaps,
 * short rows padded with empty cells.
 */
@Composable
fun <T> PosterWall(
    items: List<T>,
    key: (T) -> Any,
    content: @Composable (T, Modifier) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val cols = if (maxWidth >= 600.dp) 4 else 2
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // An empty list gives no rows and no height.
            items.chunked(cols).forEach { row ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (item in row) {
                        // Keyed by the item, not by its position.
                        androidx.compose.runtime.key(key(item)) { content(item, Modifier.weight(1f)) }
                    }
                    // Pads a short last row with weighted spacers so its cells keep the width of
                    // the full rows. For example, 5 items in 2 columns end with 1 item and 1
                    // spacer.
                    repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/**
 * Picks the look of a hack or event: a photo, cropped to the poster frame and
 * uploaded once the crop is confirmed, or a plain cover colour.
 */
@Composable
fun PosterPicker(
    store: AppStore,
    kind: String,
    choice: PosterChoice,
    emoji: String,
    title: String,
    sub: String?,
    day: String?,
    fallback: List<String>?,
) {
    val c = Laundry.colors
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    /** The photo picked, waiting in the cropper. Not uploaded until the crop is confirmed. */
    val pending = remember { mutableStateOf<Bitmap?>(null) }
    // Drives the "Adding…" label and keeps the photo button disabled while true.
    val uploading = remember { mutableStateOf(false) }

    // A null uri means the picker was closed without a choice, and nothing happens. A picked photo
    // goes to the cropper through pending, not straight to upload.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) scope.launch { decodePickedPicture(ctx, uri, store, pending) }
    }

    // Only the kind "event" is called a poster; every other kind is called a cover.
    Text(
        if (kind == "event") "Poster" else "Cover",
        color = c.secondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        // The thing being made, in the same 4:5 frame it has on the wall.
        PosterView(
            store = store, cover = null, emoji = emoji,
            title = title.ifBlank { if (kind == "event") "Your event" else "Your hack" },
            modifier = Modifier.width(112.dp),
            sub = sub, day = day, colors = Cover.PALETTES[choice.palette] ?: fallback,
            imageUrl = choice.url,
        )
        // The photo first, then the colours as the fallback for whoever leaves
        // the photo out.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabled while an upload runs, so a second pick can't start an overlapping save.
            OutlinePillButton(
                text = if (uploading.value) "Adding…"
                else if (choice.url != null) "Change the photo" else "Add a photo",
                enabled = !uploading.value,
                onClick = {
                    // One tap, no storage permission: the system photo picker
                    // hands over a content uri for exactly the image chosen.
                    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
            )
            if (choice.url != null) {
                Text(
                    "Use a plain cover",
                    modifier = Modifier
                        .clickable(role = Role.Button) { choice.id = null; choice.url = null }
                        .padding(vertical = 4.dp),
                    color = c.blue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                )
            } else {
                Text(
                    "No photo? It gets a cover with the emoji and a colour.",
                    color = c.secondary, fontSize = 12.sp, lineHeight = 16.sp,
                )
            }
        }
    }
    // The colours only exist while there is no photo: a poster is EITHER a
    // picture OR a cover, never a picture dressed up with gradient swatches on it.
    if (choice.url == null) {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Blank means auto, so this swatch has to say so.
            val autoSel = choice.palette.isEmpty()
            // The auto swatch sets palette to blank. Its thicker ink border marks it as selected
            // in the same way as the named swatches.
            Box(
                Modifier.size(34.dp).clip(CircleShape)
                    .background(c.glass)
                    .border(
                        if (autoSel) 3.dp else 1.dp,
                        if (autoSel) c.ink else c.glassBorder,
                        CircleShape,
                    )
                    .clickable(role = Role.RadioButton) { choice.palette = "" }
                    .semantics { contentDescription = "Pick a colour for me" },
                contentAlignment = Alignment.Center,
            ) { Text("A", color = c.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
            // One swatch per named palette. The name is both its compose key and its accessibility
            // label.
            for ((name, hex) in Cover.PALETTES) {
                key(name) {
                    val sel = choice.palette == name
                    val grad = hex.map { hexColor(it) }
                    Box(
                        Modifier.size(34.dp).clip(CircleShape)
                            .background(Brush.linearGradient(grad))
                            .border(
                                if (sel) 3.dp else 0.dp,
                                if (sel) c.ink else Color.Transparent, CircleShape,
                            )
                            .clickable(role = Role.RadioButton) { choice.palette = name }
                            .semantics { contentDescription = name },
                    )
                }
            }
        }
    }

    // The cropper opens as soon as a photo is picked; the upload only starts
    // once the crop is confirmed.
    pending.value?.let { bmp ->
        CropDialog(
            bitmap = bmp,
            frame = 4f / 5f,
            circle = false,
            onCancel = { pending.value = null },
            onDone = { cropped ->
                pending.value = null
                uploading.value = true
                scope.launch { uploadPosterBitmap(cropped, store, kind, choice, uploading) }
            },
        )
    }
}

/** A single poster, centred and at most 420dp wide. */
@Composable
fun BigPoster(content: @Composable (Modifier) -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // widthIn comes before fillMaxWidth so the fill stops at 420dp. The other way round, the
        // fill would take the whole width first.
        content(Modifier.widthIn(max = 420.dp).fillMaxWidth())
    }
}
