package com.welrovio.laundryroom.ui

/**
 * A hinge: its bounds, whether it runs vertically, and whether it is half
 * opened.
 */
data class Hinge(
    val vertical: Boolean,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val halfOpened: Boolean,
)
