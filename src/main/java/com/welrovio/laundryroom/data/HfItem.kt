/*
 * Holds one item's kind, name, emoji, current status and tasks; note may be null.
 */
package com.welrovio.laundryroom.data

data class HfItem(
    val kind: String, val n: Int?, val note: String?, val name: String, val emoji: String,
    val status: HfStatus, val tasks: List<HfTask>,
)
