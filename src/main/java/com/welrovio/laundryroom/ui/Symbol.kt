/*
 * Describes one symbol to draw: a path string, an optional circle, offset dots and an optional
 * number label.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.ui.geometry.Offset

internal data class Symbol(
    val path: String,
    val circle: Boolean = false,
    val dots: List<Offset> = emptyList(),
    val number: String? = null,
    val numberY: Float = 0.12f
)
