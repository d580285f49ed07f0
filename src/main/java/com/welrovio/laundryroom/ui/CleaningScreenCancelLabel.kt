package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Label content of a TextButton, hence the RowScope receiver.
internal class CleaningScreenCancelLabel(private val colors: LaundryColors) {
    @Composable
    operator fun RowScope.invoke() {
        // Uses the secondary color rather than the button's default content color.
        Text("Cancel", color = colors.secondary)
    }
}
