package com.welrovio.laundryroom.data

/** One read on one kind of fabric in the current water. */
data class Fabric(val icon: String, val label: String, val verdict: Verdict, val text: String)
