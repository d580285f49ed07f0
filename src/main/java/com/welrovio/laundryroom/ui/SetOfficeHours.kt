package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

// Marks the staffer as working office hours, then reloads.
suspend fun setOfficeHours(store: AppStore, again: () -> Unit) {
    store.act("/api/hours", mapOf("action" to "office", "facility" to "ME"))
    // Reload only after the hours request returns, so the screen shows the change.
    again()
}
