/*
 * Saves one email preference toggle, then bumps a counter so that anything reading it reloads.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState
import com.welrovio.laundryroom.data.EmailPref
import com.welrovio.laundryroom.store.AppStore

class SavePrefAction(
    private val store: AppStore, private val pref: EmailPref,
    private val on: Boolean, private val reload: MutableState<Int>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        store.act("/api/email-prefs", mapOf("key" to pref.key, "on" to on))
        // The counter is incremented rather than set, so its value changes on every save,
        // including repeated saves of the same setting.
        reload.value++
    }
}
