/*
 * Renders a Save button that sends a room assignment for one member through `AppStore.adminAct`.
 * The button stays disabled while the room text is empty or only whitespace. A click first clears
 * `roomFor`, then launches the request on the store.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.welrovio.laundryroom.data.AdminUser
import com.welrovio.laundryroom.store.AppStore

internal class RoomSaveButton(
    private val store: AppStore,
    private val user: AdminUser,
    private val room: MutableState<String>,
    private val roomFor: MutableState<AdminUser?>,
    private val colors: LaundryColors
) {
    @Composable
    fun Content() {
        TextButton(
            enabled = room.value.isNotBlank(),
            onClick = {
                roomFor.value = null
                store.launch {
                    // `room.value` is read when the launched block runs, and it is trimmed, so "
                    // 12 " is sent as "12". The id is wrapped in a one-element `uids` list.
                    store.adminAct(
                        "/api/admin/members/floor",
                        mapOf(
                            "uids" to listOf(user.id),
                            "action" to "room",
                            "room" to room.value.trim()
                        )
                    )
                }
            }
        ) { Text("Save", color = colors.blue, fontWeight = FontWeight.SemiBold) }
    }
}
