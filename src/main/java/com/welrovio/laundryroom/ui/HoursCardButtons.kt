package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Buttons that pick which part of the hours to edit; "Contact info" is left out when noInfo is set.
internal fun HoursCardButtons(
    noInfo: Boolean,
    editing: MutableState<HoursEdit?>,
): @Composable FlowRowScope.() -> Unit = {
    OutlinePillButton("Usual week", { editing.value = HoursEdit.Usual })
    OutlinePillButton("Change a week", { editing.value = HoursEdit.Week })
    if (!noInfo) {
        // Each button only sets which editor is open; nothing is saved here.
        OutlinePillButton("Contact info", { editing.value = HoursEdit.Info })
    }
}
