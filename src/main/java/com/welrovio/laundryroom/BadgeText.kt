package com.welrovio.laundryroom

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The number inside a badge. */
@Composable
fun BadgeText(count: Int) {
    Text(count.toString())
}
