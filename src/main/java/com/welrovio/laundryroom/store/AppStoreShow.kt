package com.welrovio.laundryroom.store

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Shows a toast message, cleared again after [ms] milliseconds. */
private fun AppStore.show(message: String, ms: Long) {
  // The clear runs in a store-scoped coroutine, so the caller never waits.
  toast = message
  scope.launch { delay(ms); toast = null }
}
