package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * The label of a cancel button that closes the dialog without committing.
 */
class PostDialogsCancelButton(
    private val colors: LaundryColors,
) {
    /**
     * The RowScope receiver means this is called inside a row, such as a button's content.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text("Cancel", color = colors.secondary)
    }
}
