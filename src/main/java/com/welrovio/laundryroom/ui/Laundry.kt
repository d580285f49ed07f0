/*
 * Reads the palette from LocalLaundryColors, so it works only inside composition.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.Composable

//!
//! Easy access to theme tokens from anywhere in the UI.
//!
object Laundry {
    val colors: LaundryColors
        @Composable get() = LocalLaundryColors.current
}
