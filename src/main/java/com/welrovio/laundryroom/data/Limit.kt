package com.welrovio.laundryroom.data

/** How many are used out of the allowed maximum. */
data class Limit(val used: Int, val max: Int)
