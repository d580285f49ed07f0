package com.welrovio.laundryroom.data

/** One day of usage: whether it was recorded, its load total and hours in use. */
data class HfDay(val day: String, val label: String, val recorded: Boolean, val total: Int, val hoursInUse: Double)
