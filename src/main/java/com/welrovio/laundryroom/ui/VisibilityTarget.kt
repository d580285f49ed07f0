/*
 * An immutable value that holds an item, its current value and a title.
 */
package com.welrovio.laundryroom.ui

data class VisibilityTarget(val item: String, val current: String, val title: String)
