package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

/** Performs the confirmed admin action. */
internal suspend fun adminConfirmAction(store: AppStore, item: AdminConfirm) {
    // Path and body are sent exactly as the item holds them.
    store.adminAct(item.path, item.body)
}
