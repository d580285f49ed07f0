/*
 * Refreshes the store, then loads the board, each call awaited in that order.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

suspend fun refreshAndLoadBoard(store: AppStore) {
    store.refresh()
    store.loadBoard()
}
