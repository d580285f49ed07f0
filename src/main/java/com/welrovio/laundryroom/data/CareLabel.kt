/*
 * Pairs a care-label key with its display text.
 */
package com.welrovio.laundryroom.data

data class CareLabel(val key: String, val text: String)
