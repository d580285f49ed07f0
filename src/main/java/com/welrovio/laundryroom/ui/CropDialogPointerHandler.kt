/*
 * Turns drag and pinch gestures on the crop slot into updates of the shared zoom and offset
 * states, limiting the zoom and then re-clamping the offsets after every gesture event.
 */
package com.welrovio.laundryroom.ui

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal class CropDialogPointerHandler(
    private val zoomState: MutableFloatState,
    private val offsetXState: MutableFloatState,
    private val offsetYState: MutableFloatState,
    private val bitmap: Bitmap,
    private val boxState: MutableState<IntSize>,
) {
    suspend fun PointerInputScope.handle() {
        // Centroid and rotation are ignored, so zoom always pivots on the centre; pinching 1.5× at
        // zoom 3.5 gives 5.25, clamped to 4.
        detectTransformGestures { _, pan, gZoom, _ ->
            cropDialogSetZoom(zoomState, (cropDialogZoom(zoomState) * gZoom).coerceIn(1f, 4f))
            cropDialogSetOffsetX(offsetXState, cropDialogOffsetX(offsetXState) + pan.x)
            cropDialogSetOffsetY(offsetYState, cropDialogOffsetY(offsetYState) + pan.y)
            // Pan is added unscaled because offsets are kept in box pixels.
            cropDialogClamp(bitmap, boxState, zoomState, offsetXState, offsetYState)
        }
    }
}
