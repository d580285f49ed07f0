/*
 * Runs a password change through the store and empties the two bound text fields only once the
 * store reports success.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState
import com.welrovio.laundryroom.store.AppStore

/** Changes the password; on success clears both password fields. */
internal suspend fun changePasswordAction(
    store: AppStore,
    currentPw: String,
    newPw: String,
    currentPwState: MutableState<String>,
    newPwState: MutableState<String>,
) {
    // On a false result both states keep their text.
    if (store.changePassword(currentPw, newPw)) {
        currentPwState.value = ""
        newPwState.value = ""
    }
}
