/*
 * Shows a Cancel text button in the secondary color that just calls onDismiss.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun CancelButton(onDismiss: () -> Unit, c: LaundryColors) {
    TextButton(onClick = onDismiss) {
        Text("Cancel", color = c.secondary)
    }
}
