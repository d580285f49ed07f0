package com.welrovio.laundryroom.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrovio.laundryroom.data.AdminUser
import com.welrovio.laundryroom.store.AppStore

// The guest dialog's confirm button: sends the guest action for every
// selected user, with the optional floor, facility and end of the access.
@Composable
internal fun GuestDialogConfirmButton(
    users: List<AdminUser>,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
    store: AppStore,
    floor: MutableState<String>,
    facility: MutableState<String?>,
    days: MutableState<String>,
    colors: LaundryColors,
) {
    // Both callbacks run before the request is launched, so the dialog closes without waiting for
    // it.
    TextButton(onClick = {
        val body = mutableMapOf<String, Any>(
            "uids" to users.map { it.id },
            "action" to "guest",
        )
        if (floor.value.isNotBlank()) {
            // A blank floor is left out of the body rather than sent empty.
            body["floor"] = floor.value.trim()
        }
        facility.value?.let { id ->
            body["facility"] = id
            // An empty day count means the access has no end.
            if (days.value.isNotEmpty()) {
                // The end is only sent with a facility; the day chips set 7, 30 or 120.
                body["until"] = days.value.toInt()
            }
        }
        onDismiss()
        onDone()
        store.launch { store.adminAct("/api/admin/users", body) }
    }) {
        Text("Apply", color = colors.blue)
    }
}
