package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The "Unblock" label of a blocked person's text button on the "You" screen.
 */
internal fun UnblockLabel(
    colors: LaundryColors,
): @Composable RowScope.() -> Unit = {
    Text(text = "Unblock", color = colors.blue, fontWeight = FontWeight.SemiBold)
}
