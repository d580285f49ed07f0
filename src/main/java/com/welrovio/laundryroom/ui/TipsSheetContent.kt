/*
 * Builds a scrollable, left-aligned column from one TipSet and the machine it belongs to, with
 * parameters flowing straight into child composables. The only state is the remembered scroll
 * position. The closing button runs onDismiss before onAllHacks, so the sheet is told to close
 * before the hacks view is opened.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrovio.laundryroom.data.ApiClient
import com.welrovio.laundryroom.data.DoorTone
import com.welrovio.laundryroom.data.Machine
import com.welrovio.laundryroom.data.TipSet

/**
 * The contents of the tips bottom sheet: a header with the machine door and the set's title,
 * the tools, the quick tips, and a button that closes the sheet and opens all laundry hacks.
 */
@Composable
internal fun TipsSheetContent(
    set: TipSet,
    machine: Machine,
    mediaApi: ApiClient?,
    colors: LaundryColors,
    allHacks: Int,
    onAllHacks: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // Scrolling is applied before the padding, so the padding sits inside the scroll area and
    // moves with the content. navigationBarsPadding keeps the last item clear of the system
    // navigation bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .padding(bottom = 24.dp)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            MachineDoor(kind = machine.kind, tone = DoorTone.Idle, size = 60.dp)
            // weight(1f) gives the text column whatever width remains after the 60 dp door, so a
            // long title wraps instead of widening the row.
            Column(modifier = Modifier.weight(1f)) {
                // Heading semantics let accessibility services announce the title as a heading.
                Text(
                    set.title,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    color = colors.ink,
                    modifier = Modifier.semantics { heading() },
                )
                // intro is optional; when it is null, the column holds only the title.
                set.intro?.let { Text(it, fontSize = 14.sp, color = colors.secondary) }
            }
        }

        // Each tool is drawn in list order. An empty list emits nothing, and spacedBy only adds
        // gaps between items that are emitted.
        set.tools.forEach { TipToolView(it) }

        // QuickTips is called only when at least one tip exists; a null mediaApi is passed through
        // as is.
        if (set.tips.isNotEmpty()) {
            QuickTips(tips = set.tips, mediaApi = mediaApi)
        }

        // The button appears only when both conditions hold. For example, allHacks = 12 with a
        // handler gives the label "💡 All 12 laundry hacks".
        if (allHacks > 0 && onAllHacks != null) {
            OutlinePillButton(
                text = "💡 All $allHacks laundry hacks",
                onClick = { onDismiss(); onAllHacks() },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
