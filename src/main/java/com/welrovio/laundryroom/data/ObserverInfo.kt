package com.welrovio.laundryroom.data

/** The signed-in observer's standing: the names flag. */
data class ObserverInfo(val names: Boolean)
