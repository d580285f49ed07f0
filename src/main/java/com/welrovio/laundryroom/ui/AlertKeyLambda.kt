package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.Surrounding

// Item key for the alert list, built from the index and the alert.
internal class AlertKeyLambda(private val key: (Int, Surrounding.Alert) -> Any, private val items: List<Surrounding.Alert>) {
    fun invoke(index: Int): Any {
        val item = items[index]
        // The supplied function's keys must be unique across the whole list.
        return key(index, item)
    }
}
