/*
 * Asks the store to refresh, suspending until that call finishes.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

internal suspend fun refreshStore(store: AppStore) { store.refresh() }
