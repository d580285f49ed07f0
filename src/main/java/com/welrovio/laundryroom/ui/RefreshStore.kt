/*
 * Forwards a refresh to the store as a suspend call.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

suspend fun refreshStore(store: AppStore) = store.refresh()
