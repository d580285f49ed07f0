/*
 * Shows a crop preview in which the picture can be dragged and pinched inside a fixed-aspect slot,
 * and on confirm cuts the matching region out of the source bitmap. The box size, zoom and two
 * offsets live in state holders passed in from outside. The same holders are read by the preview's
 * graphics layer, written by CropDialogPointerHandler and by the size callback, and read again by
 * cropAndUse. A crop is only produced after the slot has been measured at least once, because the
 * box size starts unknown and a zero width aborts the crop.
 */
package com.welrovio.laundryroom.ui

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.runtime.remember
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
 * The preview draws img while the crop reads pixels and dimensions from bitmap.
 */
internal class CropDialogBody(
    private val c: LaundryColors,
    private val round: Boolean,
    private val aspect: Float,
    private val bitmap: Bitmap,
    private val boxState: MutableState<IntSize>,
    private val zoomState: MutableFloatState,
    private val offsetXState: MutableFloatState,
    private val offsetYState: MutableFloatState,
    private val img: ImageBitmap,
    private val onCancel: () -> Unit,
    private val onDone: (Bitmap) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        Text("Move and zoom", color = c.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))

        val shape = if (round) CircleShape else RoundedCornerShape(16.dp)
        // Height is width divided by aspect, so portrait slots are narrowed to keep them from
        // growing taller than the dialog needs.
        val widthFraction = if (aspect >= 1f) 1f else 0.8f

        // Keyed on bitmap so a new picture gets a handler bound to it, while recompositions reuse
        // the same one.
        val pointerHandler = remember(bitmap) {
            CropDialogPointerHandler(zoomState, offsetXState, offsetYState, bitmap, boxState)
        }

        Box(
            modifier = Modifier
                .fillMaxWidth(widthFraction)
                .align(Alignment.CenterHorizontally)
                .aspectRatio(aspect)
                .clip(shape)
                .background(Color.Black)
                .onSizeChanged { s ->
                    cropDialogSetBox(boxState, s)
                    // Runs after the new size is stored so the offsets are re-limited against the
                    // current slot, not the old one.
                    cropDialogClamp(bitmap, boxState, zoomState, offsetXState, offsetYState)
                }
                .pointerInput(bitmap) {
                    // The pointerInput key restarts the gesture loop whenever bitmap changes,
                    // matching the remembered handler.
                    with(pointerHandler) { handle() }
                },
        ) {
            Image(
                bitmap = img,
                contentDescription = "Drag to move, pinch to zoom",
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // State is read inside the layer block, so gestures only redraw the layer;
                        // scaling uses the layer's default centre pivot, which the crop math
                        // assumes.
                        scaleX = cropDialogZoom(zoomState)
                        scaleY = cropDialogZoom(zoomState)
                        translationX = cropDialogOffsetX(offsetXState)
                        translationY = cropDialogOffsetY(offsetYState)
                    },
                contentScale = ContentScale.Crop,
            )
        }

        Spacer(Modifier.height(8.dp))
        Text(
            "Drag to move, pinch to zoom.",
            color = c.secondary, fontSize = 13.sp,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinePillButton(
                "Cancel",
                onClick = onCancel,
                modifier = Modifier.weight(1f),
            )
            PillButton(
                "Use it",
                onClick = {
                    cropAndUse(
                        bitmap, aspect, onDone,
                        boxState, zoomState, offsetXState, offsetYState,
                    )
                },
                modifier = Modifier.weight(1f),
            )
        }
    }

    private fun cropAndUse(
        bitmap: Bitmap,
        aspect: Float,
        onDone: (Bitmap) -> Unit,
        boxState: MutableState<IntSize>,
        zoomState: MutableFloatState,
        offsetXState: MutableFloatState,
        offsetYState: MutableFloatState,
    ) {
        // Reverses the preview transform: converts the slot's on-screen size and centre back into
        // bitmap pixels, then scales that region into a new bitmap.
        val boxW = cropDialogBox(boxState).width
        val boxH = cropDialogBox(boxState).height
        // Before the first measure the width is zero; nothing is produced and onDone is not
        // called.
        if (boxW == 0) return
        val base = cropDialogBase(bitmap, boxState)
        // display is used as box pixels per bitmap pixel: with base 0.4 and zoom 2 it is 0.8, so
        // an 800×600 slot covers 1000×750 bitmap pixels.
        val display = base * cropDialogZoom(zoomState)
        // Keep what's under the center of the slot.
        val cropW = boxW / display
        val cropH = boxH / display
        // Offsets are in box pixels and the image scales about its centre, so dividing by display
        // moves the centre in bitmap pixels; zero offsets keep the bitmap centre.
        val cx = bitmap.width / 2f - cropDialogOffsetX(offsetXState) / display
        val cy = bitmap.height / 2f - cropDialogOffsetY(offsetYState) / display
        // Shifts the region so it stays inside the bitmap rather than shrinking it.
        val left = (cx - cropW / 2f).coerceIn(0f, bitmap.width - cropW)
        val top = (cy - cropH / 2f).coerceIn(0f, bitmap.height - cropH)
        // Output width follows the covered width but is capped: a 3000-pixel crop becomes 2400
        // wide.
        val outW = cropW.toInt().coerceAtLeast(1).coerceAtMost(2400)
        // Height comes from the aspect, not cropH, so the result has exactly the slot's ratio.
        val outH = (outW / aspect).toInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        android.graphics.Canvas(out).apply {
            // Transparent source pixels and any edge the source rect misses come out white.
            drawColor(android.graphics.Color.WHITE)
            drawBitmap(
                bitmap,
                Rect(left.toInt(), top.toInt(), (left + cropW).toInt(), (top + cropH).toInt()),
                RectF(0f, 0f, outW.toFloat(), outH.toFloat()),
                Paint(Paint.FILTER_BITMAP_FLAG),
            )
        }
        // The caller receives a new bitmap; the source bitmap is left unchanged.
        onDone(out)
    }
}
