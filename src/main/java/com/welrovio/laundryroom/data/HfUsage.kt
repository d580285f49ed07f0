package com.welrovio.laundryroom.data

/**
 * Usage summary over [days] days up to [upTo]. The people counts for week and month are optional.
 */
data class HfUsage(
    val days: Int,
    val upTo: String,
    val loads: Int,
    val hoursInUse: Double,
    val outOfOrderHours: Double,
    val perDay: List<HfDay>,
    val machines: List<HfMachine>,
    val busiest: List<String>,
    val peopleWeek: Int?,
    val peopleMonth: Int?,
    val peopleMin: Int,
)
