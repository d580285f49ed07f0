/*
 * Renders a "Cancel" label in the palette's secondary color for button rows.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
fun RowScope.CancelButtonLabel(c: LaundryColors) = Text("Cancel", color = c.secondary)
