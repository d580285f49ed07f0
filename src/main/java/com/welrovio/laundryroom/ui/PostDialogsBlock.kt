/*
 * Blocks a user by id through the store, suspending until the call finishes.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

class PostDialogsBlock(
    private val store: AppStore,
    private val uid: String,
) {
    suspend operator fun invoke() {
        store.boardBlock(uid)
    }
}
