/*
 * Draws a 24 dp key icon from the ic_key drawable. It is tinted onAccent when dark is true and
 * secondary otherwise, and it has no content description, so screen readers skip it.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.welrovio.laundryroom.R

@Composable
private fun JoinScreenKeyIcon(dark: Boolean, colors: LaundryColors) {
    Icon(
        painterResource(R.drawable.ic_key),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = if (dark) colors.onAccent else colors.secondary,
    )
}
