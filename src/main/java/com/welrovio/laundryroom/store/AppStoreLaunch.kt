package com.welrovio.laundryroom.store

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Jobs run in the store's scope and end when it is cancelled.
 */
private fun AppStore.launch(block: suspend () -> Unit): Job = scope.launch { block() }
