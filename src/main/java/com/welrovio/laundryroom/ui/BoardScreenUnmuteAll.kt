package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

/**
 * Lift every mute in one motion.
 */
class BoardScreenUnmuteAll(private val store: AppStore) {
    /**
     * Suspends until the store has lifted every mute, so call it from a coroutine.
     */
    suspend operator fun invoke() {
        store.boardUnmuteAll()
    }
}
