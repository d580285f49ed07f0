/*
 * Renders a Save button that builds a guest action request for the given users from caller-owned
 * floor, facility and days state, and sends it to the members floor endpoint. The state is read
 * only when Save is clicked. The dialog is dismissed and onDone runs before the request is
 * launched on the store's scope.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight

import com.welrovio.laundryroom.data.AdminUser
import com.welrovio.laundryroom.store.AppStore

internal class GuestDialogContent(
    private val users: List<AdminUser>,
    private val onDismiss: () -> Unit,
    private val onDone: () -> Unit,
    private val store: AppStore,
    private val selectedFloor: MutableState<String>,
    private val selectedFacility: MutableState<String?>,
    private val selectedDays: MutableState<String>,
    private val colors: LaundryColors
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // The MutableState fields are not remember keys, but the lambda reads their values at
        // click time, so it always sends the current selections.
        val onSave: () -> Unit = remember(users, onDismiss, onDone, store) {
            {
                val map = mutableMapOf<String, Any>("uids" to users.map { it.id }, "action" to "guest")
                // Floor is sent only when non-blank, and trimmed, so " 3 " becomes "3".
                if (selectedFloor.value.isNotBlank()) map["floor"] = selectedFloor.value.trim()
                // The end date only applies when a facility is chosen
                selectedFacility.value?.let { fid ->
                    map["facility"] = fid
                    // An empty days string leaves until out, while "30" becomes the integer 30.
                    if (selectedDays.value.isNotEmpty()) map["until"] = selectedDays.value.toInt()
                }
                onDismiss()
                onDone()
                // The request runs asynchronously, so the click handler returns without waiting
                // for it.
                store.launch { store.adminAct("/api/admin/members/floor", map) }
            }
        }
        TextButton(onClick = onSave) {
            Text("Save", color = colors.blue, fontWeight = FontWeight.SemiBold)
        }
    }
}
