package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

// Posts the hours body to /api/hours and calls onDone only when the server accepted it.
internal suspend fun saveHours(store: AppStore, body: Map<String, Any?>, onDone: () -> Unit) {
    val result = store.act("/api/hours", body)
    // A null result counts as failure, so onDone is skipped.
    if (result?.ok == true) {
        onDone()
    }
}
