package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.BlockedPerson
import com.welrovio.laundryroom.store.AppStore

/**
 * The "Unblock" action for a blocked person on the "You" screen: unblocks them through
 * [AppStore.block].
 */
internal class UnblockAction(
    private val store: AppStore,
    private val blocked: BlockedPerson,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Passing false clears the block; the same call with true blocks.
        store.block(blocked.id, false)
    }
}
