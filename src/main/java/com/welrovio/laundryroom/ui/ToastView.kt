package com.welrovio.laundryroom.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.welrovio.laundryroom.store.ToastMessage

/** The short message at the top of the screen: a pill in ink, or in red for a warning. */
@Composable
fun ToastView(message: ToastMessage) {
    val colors = Laundry.colors
    Text(
        message.msg,
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .clip(RoundedCornerShape(100))
            .background(if (message.warning) colors.red else colors.ink)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        color = Color.White,
    )
}
