/*
 * Plain value carrying a machine's load count, hours in use and out-of-order hours.
 */
package com.welrovio.laundryroom.data

data class HfMachine(val name: String, val loads: Int, val hoursInUse: Double, val outOfOrderHours: Double)
