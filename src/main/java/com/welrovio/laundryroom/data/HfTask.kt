package com.welrovio.laundryroom.data

/**
 * One task item. [emoji] and [last] are optional.
 */
data class HfTask(
    val emoji: String?,
    val name: String,
    val state: String,
    val label: String,
    val last: String?,
)
