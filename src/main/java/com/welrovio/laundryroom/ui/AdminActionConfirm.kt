/*
 * Passes a confirmed item's path and body unchanged to the store's admin call and drops the
 * success flag it returns.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

/** Fires a confirmed admin action. */
internal class AdminActionConfirm(private val store: AppStore, private val item: AdminConfirm) {
    suspend operator fun invoke() { store.adminAct(item.path, item.body) }
}
