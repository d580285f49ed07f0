/*
 * Holds one planned booking, with its start and end as numbers alongside their text forms.
 */
package com.welrovio.laundryroom.data

data class BookingPlan(
    val id: Int,
    val machineName: String,
    val start: Long,
    val end: Long,
    val from: String,
    val until: String,
    val releaseAt: String,
    val used: Boolean,
)
