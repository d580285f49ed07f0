package com.welrovio.laundryroom.data

/** One notification-category toggle. */
data class EmailPref(val key: String, val label: String, val sub: String, val on: Boolean, val locked: Boolean)
