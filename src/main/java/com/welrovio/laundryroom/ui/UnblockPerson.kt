/*
 * Unblocks a person by passing their id and false to store.block.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.BlockedPerson
import com.welrovio.laundryroom.store.AppStore

internal suspend fun unblockPerson(
    store: AppStore,
    blocked: BlockedPerson,
): Unit {
    store.block(blocked.id, false)
}
