/*
 * Draws a problem's two actions: an outlined note button, then a filled resolve button.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.welrovio.laundryroom.data.HfProblem

class FacilityProblemButtons(
    private val onNote: (HfProblem) -> Unit, private val problem: HfProblem,
    private val onResolve: (HfProblem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // Both lambdas capture the same problem, so each callback receives the problem this
        // instance was built with.
        OutlinePillButton("Add a note…", { onNote(problem) })
        PillButton("Mark resolved…", { onResolve(problem) })
    }
}
