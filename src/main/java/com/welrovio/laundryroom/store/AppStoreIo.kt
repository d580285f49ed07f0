package com.welrovio.laundryroom.store

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Move blocking work off the UI thread. */
private suspend fun <T> AppStore.io(block: () -> T): T = withContext(Dispatchers.IO) { block() }
