package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.FloorEvent

// The step currently shown for a floor event; every step refers to its event.
internal sealed interface EventStep {
    /**
     * Declared on the interface so any step's event can be read without matching on the variant.
     */
    val event: FloorEvent

    data class Menu(override val event: FloorEvent) : EventStep

    data class Cancel(override val event: FloorEvent) : EventStep

    data class Leave(override val event: FloorEvent) : EventStep

    data class Visibility(override val event: FloorEvent) : EventStep

    data class Report(override val event: FloorEvent) : EventStep
}
