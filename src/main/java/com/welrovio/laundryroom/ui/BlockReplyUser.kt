/*
 * Suspending callable that passes the uid it was built with to store.boardBlock on invoke.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

internal class BlockReplyUser(private val store: AppStore, private val uid: String) {
    suspend operator fun invoke() { store.boardBlock(uid) }
}
