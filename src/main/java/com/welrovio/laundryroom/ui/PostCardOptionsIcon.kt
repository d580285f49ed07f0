/*
 * Draws the vertical-dots options icon for a post card, tinted with the theme's secondary color.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * The vertical-dots icon for a post's options.
 */
class PostCardOptionsIcon(private val colors: LaundryColors) {
    @Composable
    operator fun invoke() {
        // Screen readers announce this description because the icon shows no text.
        Icon(
            Icons.Filled.MoreVert, contentDescription = "Options for this post", tint = colors.secondary
        )
    }
}
