package com.welrovio.laundryroom.store

/** Result of trying to start a cycle. */
sealed interface StartOutcome {
    data object Started : StartOutcome
    data class Occupied(val who: String, val since: String) : StartOutcome
    /**
     * who may be null, and canAsk is carried alongside the message.
     */
    data class Reservation(val message: String, val canAsk: Boolean, val who: String?) : StartOutcome
    data object Failed : StartOutcome
}
