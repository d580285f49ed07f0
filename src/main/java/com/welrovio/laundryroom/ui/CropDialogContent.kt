/*
 * Shows a bitmap inside a crop window that the user pans and pinches, then cuts the matching
 * region out of the bitmap on confirm. Window size, zoom and pan offsets live in state holders
 * owned by the caller. Gestures and layout write them, the image layer reads them to draw, and the
 * confirm handler reads them again to build the source rectangle. Every write is followed by the
 * caller's clamp().
 */
package com.welrovio.laundryroom.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The crop screen: dark crop window, zoom/pan gestures,
 * Cancel / Use it. Returns the cropped bitmap via [onDone].
 * [clamp] re-bounds the pan after a size or zoom change.
 */
@Composable
fun ColumnScope.CropContent(
    colors: LaundryColors,
    bitmap: Bitmap,
    img: ImageBitmap,
    round: Boolean,
    aspect: Float,
    boxState: MutableState<IntSize>,
    zoomState: MutableFloatState,
    oxState: MutableFloatState,
    oyState: MutableFloatState,
    base: () -> Float,
    clamp: () -> Unit,
    onCancel: () -> Unit,
    onDone: (Bitmap) -> Unit,
) {
    // Delegation sends reads and writes straight to the caller's state holders, so the values
    // survive recomposition and changes redraw the image layer.
    var box by boxState
    var zoom by zoomState
    var ox by oxState
    var oy by oyState

    Text(
        "Move and zoom",
        color = colors.ink,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(12.dp))
    // The dark crop window at the requested aspect.
    val shape = if (round) CircleShape else RoundedCornerShape(16.dp)
    // Wide aspects take the full width and tall ones take 80%, and aspectRatio derives the height
    // from that width.
    Box(
        modifier =
            Modifier
                .fillMaxWidth(if (aspect >= 1f) 1f else 0.8f)
                .align(Alignment.CenterHorizontally)
                .aspectRatio(aspect)
                .clip(shape)
                .background(Color.Black)
                .onSizeChanged {
                    // The pan limits depend on the window size, so a new size is stored and then
                    // clamped. The Use it guard refuses to crop while the width is still 0.
                    box = it
                    clamp()
                }
                .pointerInput(bitmap) {
                    // Keying on bitmap restarts detection when the bitmap changes. Each event
                    // multiplies zoom and keeps it between 1 and 4, adds the screen-pixel pan to
                    // the offsets, then clamps.
                    detectTransformGestures { _, pan, zoomChange, _ ->
                        zoom = (zoom * zoomChange).coerceIn(1f, 4f)
                        ox += pan.x
                        oy += pan.y
                        clamp()
                    }
                },
        contentAlignment = Alignment.TopStart,
    ) {
        // Crop scaling fills the window. graphicsLayer applies zoom and offset at draw time,
        // scaling about the layer centre by default, which matches the confirm math measuring
        // offsets from the bitmap centre.
        Image(
            bitmap = img,
            contentDescription = "Drag to move, pinch to zoom",
            modifier =
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = zoom
                        scaleY = zoom
                        translationX = ox
                        translationY = oy
                    },
            contentScale = ContentScale.Crop,
        )
    }
    Spacer(Modifier.height(8.dp))
    Text(
        "Drag to move, pinch to zoom.",
        modifier = Modifier.align(Alignment.CenterHorizontally),
        color = colors.secondary,
        fontSize = 13.sp,
    )
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinePillButton("Cancel", onClick = onCancel, modifier = Modifier.weight(1f))
        // Confirm maps the window back to bitmap pixels. With s = base() * zoom, the window size
        // divided by s is the visible span, and the offset divided by s moves the centre opposite
        // to the drag. For example, base 2, zoom 2, an 800x800 window, a 1000x1000 bitmap and ox
        // 100 give s 4, a span of 200x200, cx 475 and left 375. The output is 200 wide and
        // 200/aspect high, with the width capped at 2400. The rectangle is drawn filtered onto
        // white and passed to onDone.
        PillButton(
            "Use it",
            onClick = {
                if (box.width == 0) return@PillButton
                val s = base() * zoom
                val viewW = box.width / s
                val viewH = box.height / s
                val cx = bitmap.width / 2f - ox / s
                val cy = bitmap.height / 2f - oy / s
                val left = (cx - viewW / 2f).coerceIn(0f, bitmap.width - viewW)
                val top = (cy - viewH / 2f).coerceIn(0f, bitmap.height - viewH)
                // Output at the window's aspect, capped at 2400px wide.
                val outW = minOf(viewW.toInt().coerceAtLeast(1), 2400)
                val outH = (outW / aspect).toInt().coerceAtLeast(1)
                val out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(out)
                canvas.drawColor(android.graphics.Color.WHITE) // flatten transparency onto white
                canvas.drawBitmap(
                    bitmap,
                    Rect(
                        left.toInt(),
                        top.toInt(),
                        (left + viewW).toInt(),
                        (top + viewH).toInt(),
                    ),
                    RectF(0f, 0f, outW.toFloat(), outH.toFloat()),
                    Paint(Paint.FILTER_BITMAP_FLAG),
                )
                onDone(out)
            },
            modifier = Modifier.weight(1f),
        )
    }
}
