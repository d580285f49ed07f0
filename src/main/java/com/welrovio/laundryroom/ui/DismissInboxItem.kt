package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.InboxItem
import com.welrovio.laundryroom.store.AppStore

/** Dismisses an inbox item through the store. */
suspend fun dismissInboxItem(store: AppStore, item: InboxItem) = store.dismiss(item)
