package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

/** The update banner's download action. */
fun downloadUpdateAction(store: AppStore): suspend () -> Unit = { store.downloadUpdate() }
