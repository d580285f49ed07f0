/*
 * Shows the crop dialog inside a padded glass card with rounded corners, building a CropDialogBody
 * from the eleven parameters in the order received and rendering its Content inside the card.
 */
package com.welrovio.laundryroom.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

@Suppress("LongParameterList")
@Composable
fun CropDialogContent(
    colors: LaundryColors,
    round: Boolean,
    aspect: Float,
    bitmap: Bitmap,
    boxState: MutableState<IntSize>,
    zoom: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    image: ImageBitmap,
    onCancel: () -> Unit,
    onDone: (Bitmap) -> Unit,
) {
    GlassCard(
        Modifier
            .padding(20.dp)
            .fillMaxWidth(),
        corner = 24.dp,
        padding = 18.dp
    ) {
        // The with block makes the new CropDialogBody the receiver for Content(). The size, zoom
        // and offset states live with the caller, so they are kept when this object is rebuilt on
        // recomposition.
        with(CropDialogBody(
            colors, round, aspect, bitmap,
            boxState, zoom, offsetX, offsetY,
            image, onCancel, onDone
        )) { Content() }
    }
}
