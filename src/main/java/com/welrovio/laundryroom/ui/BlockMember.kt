package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.MemberCard
import com.welrovio.laundryroom.store.AppStore

/** Blocks the given member through the store. */
suspend fun blockMember(store: AppStore, card: MemberCard) {
    // Only the card's id reaches the store, and this suspends until that call returns.
    store.blockMember(card.id)
}
