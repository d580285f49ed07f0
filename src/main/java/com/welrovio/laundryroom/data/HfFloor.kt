/*
 * Groups one floor's facilities under its code, label and display tone.
 */
package com.welrovio.laundryroom.data

data class HfFloor(val code: String, val label: String, val tone: String, val facilities: List<HfFacility>)
