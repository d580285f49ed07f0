/*
 * Draws the status dialog's Cancel text button in the secondary colour; tapping it only runs the
 * given onDismiss and sends nothing to the store.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * "Cancel" button composable for StatusDialog.
 */
internal class StatusDialogCancelButton(
    private val onDismiss: () -> Unit,
    private val colors: LaundryColors,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        TextButton(onClick = onDismiss) {
            Text("Cancel", color = colors.secondary)
        }
    }
}
