package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowLayoutInfo
import kotlinx.coroutines.flow.FlowCollector

/**
 * A FlowCollector that converts [WindowLayoutInfo] emissions into our internal [Hinge] shape and
 * writes the result to [hingeState].
 */
internal class RememberHingeCollector(private val hingeState: MutableState<Hinge?>) : FlowCollector<WindowLayoutInfo> {
    /**
     * Only the first FoldingFeature is considered; any further folds in the same emission are
     * ignored.
     */
    override suspend fun emit(value: WindowLayoutInfo) {
        // Treat the hinge as "active" either when the phone is
        // physically split into two physical screens (double portrait) or
        // bent into a tent / laptop pose (HALF_OPENED).
        val feature = value.displayFeatures
            .filterIsInstance<FoldingFeature>()
            .firstOrNull()
            ?.takeIf {
                it.isSeparating || it.state == FoldingFeature.State.HALF_OPENED
            }
        // Null when there is no folding feature or only a flat, non-separating one, so every
        // emission clears any stale hinge.
        hingeState.value = feature?.toHinge()
    }
}

/** The fold in our internal [Hinge] shape, its bounds in window pixels. */
internal fun FoldingFeature.toHinge() = Hinge(
    vertical = orientation == FoldingFeature.Orientation.VERTICAL,
    left = bounds.left.toFloat(),
    top = bounds.top.toFloat(),
    right = bounds.right.toFloat(),
    bottom = bounds.bottom.toFloat(),
    halfOpened = state == FoldingFeature.State.HALF_OPENED,
)
