/*
 * Renders a semibold "Save" label in the palette's blue for button rows.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.SaveButtonLabel(c: LaundryColors) =
    Text("Save", color = c.blue, fontWeight = FontWeight.SemiBold)
