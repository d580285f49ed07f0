package com.welrovio.laundryroom.data

/**
 * View and export counts. [last] is optional.
 */
data class HfViews(
    val views: Int,
    val exports: Int,
    val last: String?,
)
