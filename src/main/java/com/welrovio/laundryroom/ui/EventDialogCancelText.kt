package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Label of the cancel button in the event dialogs.
class EventDialogCancelText(
    private val colors: LaundryColors
)
{
    /**
     * Declared on RowScope so it can be called from button content.
     */
    @Composable
    operator fun RowScope.invoke()
    {
        Text(
            text = "Cancel",
            color = colors.secondary
        )
    }
}
