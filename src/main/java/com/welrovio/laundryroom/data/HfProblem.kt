/*
 * Records one reported problem with its category, stage, report text and day count; photo and
 * where may be null.
 */
package com.welrovio.laundryroom.data

data class HfProblem(
    val id: Int, val emoji: String, val category: String, val title: String,
    val photo: String?, val where: String?, val stage: String, val reported: String, val days: Int,
)
