/*
 * Shows one 14sp caption line in a column, in the palette's ink colour.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.data.MessageBoardTexts

@Composable
fun ColumnScope.MutedCaption(muted: String, c: LaundryColors) {
    // The displayed text is what MessageBoardTexts.muted returns, not the raw argument.
    val valid = MessageBoardTexts.muted(muted)
    Text(valid, color = c.ink, fontSize = 14.sp, lineHeight = 19.sp)
}
