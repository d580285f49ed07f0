/*
 * Selects a day in the store, then clears the pending key if it names that day.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState

import com.welrovio.laundryroom.data.Day
import com.welrovio.laundryroom.store.AppStore

internal suspend fun selectDay(store: AppStore, day: Day, pending: MutableState<String?>) {
    store.selectDay(day.key)
    // A pending key for another day stays set.
    if (pending.value == day.key) pending.value = null
}
