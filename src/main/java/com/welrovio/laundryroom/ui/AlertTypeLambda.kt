package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.Surrounding

// Content type for the alert list items; always null.
internal class AlertTypeLambda(private val items: List<Surrounding.Alert>) {
    /**
     * A null content type puts every alert in one reuse group.
     */
    fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
