package com.welrovio.laundryroom.data

/** Who is on duty for urgent alerts, with an optional detail such as the hours. */
data class HousingOnDuty(val name: String, val detail: String?)
