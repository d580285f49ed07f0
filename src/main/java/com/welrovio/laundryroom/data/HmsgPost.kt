package com.welrovio.laundryroom.data

/**
 * One post. [fromHousing] tells which side wrote it.
 */
data class HmsgPost(
    val id: Int,
    val fromHousing: Boolean,
    val text: String,
    val at: String,
)
