/*
 * Immutable record of one facility's identity, display tone, items and reported problems.
 */
package com.welrovio.laundryroom.data

data class HfFacility(
    val id: String, val floor: String, val type: String, val name: String,
    val tone: String, val items: List<HfItem>, val problems: List<HfProblem>,
)
