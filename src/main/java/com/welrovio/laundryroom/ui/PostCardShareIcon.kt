/*
 * Draws a 20 dp share icon tinted with the secondary colour.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welrovio.laundryroom.data.I18n

@Composable
internal fun PostCardShareIcon(c: LaundryColors) {
    // The content description goes through I18n.tr, so screen readers get the translated text.
    Icon(Icons.Filled.Share, I18n.tr("Share the post"), Modifier.size(20.dp), c.secondary)
}
