/*
 * Posts body to /api/housing/safety; onDone runs only on an ok answer, never on null.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

internal suspend fun saveSafetyNumber(store: AppStore, body: Map<String, Any?>, onDone: () -> Unit) {
    if ((store.act("/api/housing/safety", body))?.ok == true) onDone()
}
