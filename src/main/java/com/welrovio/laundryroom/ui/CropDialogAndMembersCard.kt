package com.welrovio.laundryroom.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.welrovio.laundryroom.data.LaundryState
import com.welrovio.laundryroom.data.ProfileTexts
import com.welrovio.laundryroom.data.ProfilesPeek
import com.welrovio.laundryroom.data.tr
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.FloorPage
import kotlin.math.max
import kotlin.ranges.coerceIn

@Composable
internal fun InfoLine(label: String, value: String) {
    val p = Laundry.colors
    Column(horizontalAlignment = Alignment.Start) {
        Text(tr(label).uppercase(), color = p.secondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = .5.sp)
        Text(value, color = p.ink, fontSize = 15.sp)
    }
}

@Composable
fun CropDialog(bitmap: Bitmap, frame: Float, circle: Boolean, onCancel: () -> Unit, onDone: (Bitmap) -> Unit) {
    val p = Laundry.colors
    // box stays IntSize.Zero until onSizeChanged reports the measured image box.
    var box by remember { mutableStateOf(IntSize.Zero) }
    var scale by remember { mutableFloatStateOf(1f) }
    var panX by remember { mutableFloatStateOf(0f) }
    var panY by remember { mutableFloatStateOf(0f) }
    // The conversion reruns only when a different bitmap is passed in.
    val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }
    // fit scale: the smallest zoom that still fills the frame; clamp pan to that
    fun base(): Float =
        if (box.width == 0) 1f else max(box.width / bitmap.width.toFloat(), box.height / bitmap.height.toFloat())
    // Pan may move at most half of the overflow on each axis, so no image edge enters the box.
    // With the example above at scale 1, maxX = (2000 - 1000) / 2 = 500 and maxY = 0, so vertical
    // pan is locked.
    fun clamp() {
        val s = base() * scale
        val maxX = max(0f, (bitmap.width * s - box.width) / 2f)
        val maxY = max(0f, (bitmap.height * s - box.height) / 2f)
        panX = panX.coerceIn(-maxX, maxX); panY = panY.coerceIn(-maxY, maxY)
    }
    // Turning off the platform width lets the black backdrop span the whole screen.
    Dialog(onDismissRequest = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            Image(
                bitmap = imageBitmap, contentDescription = null,
                modifier = Modifier.fillMaxSize()
                    // wrapContentSize lets the image overflow its box so the fit
                    // maths (it assumes an unbounded-size image) always holds.
                    .onSizeChanged { box = it }
                    .wrapContentSize(unbounded = true).align(Alignment.Center)
                    .graphicsLayer { scaleX = base() * scale; scaleY = base() * scale; translationX = panX; translationY = panY }
                    .pointerInput(Unit) {
                        detectTransformGestures { _, pan, zoom, _ ->
                            scale = (scale * zoom).coerceIn(1f, 5f)
                            // Pan is added first and clamped after the new scale, so a zoom-out
                            // also pulls an out-of-range pan back inside.
                            panX += pan.x; panY += pan.y; clamp()
                        }
                    },
            )
            // percentage overlay
            Box(Modifier.fillMaxWidth().wrapContentHeight().align(Alignment.Center).padding(horizontal = 24.dp)) {
                OverlayFrame(w = frame, h = frame, circle = circle)
            }
            // cancel and crop row, Crop on the right
            Row(
                Modifier.fillMaxWidth().align(Alignment.TopCenter)
                    .windowInsetsPadding(WindowInsets.statusBars).padding(22.dp),
                horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
            ) {
                Button(onClick = onCancel, shape = RoundedCornerShape(999.dp),
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White.copy(.20f), contentColor = Color.White),
                ) { Text(tr("Cancel"), fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                // The crop goes to onDone first, then onCancel closes the dialog the same way as
                // the Cancel button. The frame is read as a percentage of the box width, so frame
                // 80 on a 1000 px box crops 800 px.
                Button(
                    onClick = {
                        // map the screen's percentage frame to image pixels at the current fit
                        val s = base() * scale
                        val sizePx = frame / 100f * box.width
                        val cx = (bitmap.width * s) / 2f - panX; val cy = (bitmap.height * s) / 2f - panY
                        val imgLeft = cx - sizePx / 2f
                        val imgTop = cy - sizePx / 2f
                        onDone(cropFromFrame(bitmap, imgLeft, imgTop, sizePx, s))
                        onCancel()
                    },
                    shape = RoundedCornerShape(999.dp),
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = p.blue, contentColor = Color.White),
                ) { Text(tr("Crop"), fontSize = 14.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}

/** The members entry card. Tapping opens the members page; hidden without profile
 *  faces or while the own floor is unverified. */
@Composable
fun MembersCard(store: AppStore, state: LaundryState) {
    val p = Laundry.colors
    val peek = state.profiles ?: return
    val faces = peek.faces ?: return
    // Only an explicit false hides the card; a null floor still shows it.
    if (state.me.floor?.verified == false) return
    GlassCard(
        modifier = Modifier.fillMaxWidth().clickable(role = Role.Button) { store.floorPage = FloorPage.Members },
        padding = 22.dp, spacing = 16.dp,
    ) {
        Column(Modifier.fillMaxWidth().padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The row's own click does nothing, since taps are handled by the card's clickable.
            TextActionRow(title = tr("More Members"), sub = tr("See Who Lives"), onClick = {})
            avatarClusters(faces, LocalDensity.current, store::avatarImage)
            Text(
                faceSummary(peek.count, peek.weekly),
                color = p.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * The square of [size] screen pixels whose corner lies [left], [top] screen pixels into the picture
 * shown at [scale] screen pixels per picture pixel, cut out of [bitmap] at the picture's own
 * resolution. The square is moved back inside the picture rather than shrunk.
 */
internal fun cropFromFrame(bitmap: Bitmap, left: Float, top: Float, size: Float, scale: Float): Bitmap {
    val side = (size / scale).toInt().coerceIn(1, minOf(bitmap.width, bitmap.height))
    val x = (left / scale).toInt().coerceIn(0, bitmap.width - side)
    val y = (top / scale).toInt().coerceIn(0, bitmap.height - side)
    return Bitmap.createBitmap(bitmap, x, y, side, side)
}

/**
 * parseColor throws on malformed strings, so a bad value gives the fallback, just as null or empty
 * input does.
 */
fun hexColor(hex: String?, fallback: Color = Color(0xFF9AA5B1)): Color = try {
    if (!hex.isNullOrEmpty()) Color(android.graphics.Color.parseColor(hex)) else fallback
} catch (e: Exception) {
    fallback
}

/** The most faces one row of the members card holds. */
private const val CLUSTER = 6
private val FACE = 40.dp

/**
 * The faces in rows ("clusters") of at most [CLUSTER] overlapping discs: a photo once [image] has
 * loaded it, else the emoji or initials on the face's colour. [density] turns the disc size into the
 * glyph size, so the glyph fills the same share of the disc at any font scale.
 */
@Composable
private fun avatarClusters(faces: List<ProfilesPeek.Face>, density: Density, image: suspend (String) -> ImageBitmap?) {
    val ring = Laundry.colors.glass
    val glyph = with(density) { (FACE * 0.4f).toSp() }
    for (cluster in faces.chunked(CLUSTER)) {
        // Each face after the first is pulled 10dp left over its neighbour; the glass ring marks the overlap.
        Row(Modifier.padding(start = 10.dp * (cluster.size - 1))) {
            cluster.forEachIndexed { i, face ->
                key(face.id) {
                    val avatar = face.avatar
                    val url = avatar.url.takeIf { avatar.isPhoto }
                    val photo by produceState<ImageBitmap?>(null, url) { if (url != null) value = image(url) }
                    Box(
                        Modifier.offset(x = (-10).dp * i).size(FACE).clip(CircleShape)
                            .background(if (photo != null) Color.Transparent else hexColor(avatar.color))
                            .border(2.dp, ring, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        val loaded = photo
                        if (loaded != null) {
                            Image(loaded, face.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        } else {
                            RawText(avatar.emoji ?: avatar.text ?: "?", color = Color.White, fontSize = glyph, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

/** "12 people on the floor", and how many of them joined this week when any did. */
private fun faceSummary(count: Int, weekly: Int): String =
    ProfileTexts.count(count) + if (weekly > 0) " · $weekly new this week" else ""
