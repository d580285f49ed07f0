/*
 * Renders one pill per INVOICE_KINDS entry; tapping a pill writes its key into the shared kind
 * state.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.welrovio.laundryroom.data.INVOICE_KINDS

/** Choose which kind of bill to add. */
@Composable
internal fun FlowRowScope.HousingKindPills(kind: MutableState<String>) {
    for ((key, label) in INVOICE_KINDS) {
        // remember(key) reuses each pill's click lambda across recompositions.
        Pill(label, kind.value == key, remember(key) { { kind.value = key } })
    }
}
