/*
 * Collects the profile editor's values into one key-to-value map and hands it to the store. Day
 * and month are fixed when the saver is built, while the other fields are read from their states
 * each time save runs.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.welrovio.laundryroom.store.AppStore
import java.util.Locale

internal class ProfileSaver(
    private val store: AppStore,
    private val langs: SnapshotStateList<String>,
    private val interests: SnapshotStateList<String>,
    private val day: Int?,
    private val month: Int?,
    private val contacts: MutableState<Map<String, String>>,
    private val nickname: MutableState<String>,
    private val bio: MutableState<String>,
    private val study: MutableState<String>,
    private val birthdayShow: MutableState<Boolean>,
    private val birthYear: MutableState<Int?>,
    private val showAge: MutableState<Boolean>,
) {
    /**
     * Suspends because the store call suspends; the map is rebuilt from current values on each
     * call.
     */
    suspend fun save() {
        // Birthday is stored as "MM-dd", or empty when day or month is missing
        val birthday = if (day != null && month != null) {
            "%02d-%02d".format(Locale.US, month, day)
        } else {
            ""
        }
        val map = mapOf(
            "nickname" to nickname.value,
            "bio" to bio.value,
            "study" to study.value,
            "langs" to langs.toList(),
            "interests" to interests.toList(),
            "birthday" to birthday,
            "birthdayShow" to birthdayShow.value,
            "birthYear" to if (day != null && month != null) birthYear.value else null,
            "showAge" to (day != null && month != null && birthYear.value != null && showAge.value),
            "contacts" to contacts.value,
        )
        store.saveProfile(map)
    }
}
