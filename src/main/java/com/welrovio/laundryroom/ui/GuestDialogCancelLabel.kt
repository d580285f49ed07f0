/*
 * Shows the guest dialog's cancel text in the secondary color.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.Composable

@Composable
internal fun GuestDialogCancelLabel(colors: LaundryColors) =
    Text("Cancel", color = colors.secondary)
