/*
 * Labels a fault-link confirm button Remove when a link already exists and the typed text is
 * blank, and Save otherwise.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class FaultLinkButtonText(
    private val current: String?,
    private val text: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (text.value.isBlank() && current != null) "Remove" else "Save")
    }
}
