package com.welrovio.laundryroom.store

/** Server address and polling intervals. */
object AppConfig {
  val DEFAULT_SERVER = "https://laundry.example"
  /**
   * Both values are milliseconds. The quick tick is five times faster than the slow one.
   */
  const val POLL_MS = 20_000L        // slow tick
  const val QUICK_POLL_MS = 4_000L   // fast tick for a quick after-action refresh
}
