/*
 * Holds editable entries as strings, with weekdays as a flag; id may be null.
 */
package com.welrovio.laundryroom.ui

internal data class NumberDraft(
    val id: Int?,
    val preset: String,
    val label: String,
    val phone: String,
    val note: String,
    val url: String,
    val urlLabel: String,
    val hours: String,
    val weekdays: Boolean
)
