/*
 * Holds a facility, with optional equipment number and name defaulting to null.
 */
package com.welrovio.laundryroom.data

data class IncidentPreset(
    val facility: String,
    val equipment: Int? = null,
    val name: String? = null,
)
