/*
 * Suspending action that hands its fixed uid to store.boardBlock when invoked.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

private class BlockPostUser(private val store: AppStore, private val uid: String) {
    suspend operator fun invoke() { store.boardBlock(uid) }
}
