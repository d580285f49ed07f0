package com.welrovio.laundryroom.data

/** Where a broadcast may go: the [whole] building or not, and the floors as (code, label). */
data class BroadcastScope(val whole: Boolean, val floors: List<Pair<String, String>>)
