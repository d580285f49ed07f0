package com.welrovio.laundryroom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrovio.laundryroom.store.AppStore

// Floor notes: these cards ask for a room number and show where the floor check stands.
// Only admins see a member's room number.

@Composable
fun FloorNoteCard(store: AppStore) {
    val colors = Laundry.colors
    // Observers never see this card. Without a loaded state or user, nothing shows either.
    if (store.isObserver) return
    val me = store.state?.me ?: return
    val floor = me?.floor ?: return

    // Nothing to show once verified, unless a room is still needed and hasn't been put off.
    if (floor.verified && (!floor.needsRoom || store.roomLater)) return

    // The typed room lives only while this card stays composed; after an early return hides the
    // card, it starts empty again.
    var roomInput by remember { mutableStateOf("") }

    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        tint = colors.amber.copy(alpha = 0.12f),
        radius = 20.dp,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Order matters. A guest is matched before pending, and a pending user with a room
            // before one without.
            when {
                // A guest: you live on a floor that isn't on the app, so you see the home floor.
                floor.guest -> {
                    NoteTitle(colors, "You're a guest on the ${floor.homeLabel}")
                    NoteBody(
                        colors,
                        "You live on the ${floor.label}" +
                            (floor.room?.let { " (room $it)" } ?: "") +
                            ", which isn't on this app yet. Posts, events and members here are for people on the ${floor.homeLabel}.",
                    )
                    NoteBody(colors, FloorRoomTexts.accessLine(floor))
                    // With no room on file this passes "", which opens the dialog in its
                    // first-entry wording.
                    NoteLink(colors, "Wrong room?") { store.roomDialog = floor.room ?: "" }
                }
                // Gave a room; waiting for the admin to confirm it.
                floor.pending && floor.room != null -> {
                    NoteTitle(colors, "Waiting for an admin")
                    NoteBody(
                        colors,
                        "They'll confirm that room ${floor.room} is on the ${floor.homeLabel}. Until then you can use the laundry room; posts, events and the cleaning team come after.",
                    )
                    NoteLink(colors, "Change the room number") { store.roomDialog = floor.room }
                }
                // Not verified and no room yet: ask for it.
                floor.pending -> {
                    NoteTitle(colors, "Add your room number")
                    NoteBody(
                        colors,
                        "An admin confirms it, then you see the floor's posts, events and members. Only admins see your room.",
                    )
                    RoomForm(store, roomInput) { roomInput = it }
                }
                // Otherwise ask for a room, with the option to put it off.
                else -> {
                    NoteTitle(colors, "Add your room number")
                    NoteBody(colors, "It tells us which floor you live on. Only admins see it.")
                    RoomForm(store, roomInput) { roomInput = it }
                    // roomLater only hides the card once floor.verified is true; an unverified
                    // user still sees it.
                    NoteLink(colors, "Later") { store.roomLater = true }
                }
            }
        }
    }
}

@Composable
private fun NoteTitle(colors: LaundryColors, text: String) =
    Text(text, color = colors.ink, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)

@Composable
private fun NoteBody(colors: LaundryColors, text: String) =
    Text(text, color = colors.secondary, fontSize = 14.sp, lineHeight = 19.sp)

@Composable
private fun NoteLink(colors: LaundryColors, text: String, onClick: () -> Unit) =
    Text(
        text,
        color = colors.blue,
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
        modifier = Modifier.clickable(role = Role.Button, onClick = onClick).padding(vertical = 4.dp),
    )

@Composable
private fun RoomForm(store: AppStore, value: String, onChange: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = value,
            onValueChange = { onChange(it.filter(Char::isDigit).take(5)) },
            modifier = Modifier.weight(1f),
            placeholder = { Text("Room number") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        PillButton(
            "Save",
            onClick = {
                val room = value
                store.launch {
                    // The room is read into a local before launch, so the save uses the text as it
                    // was at the tap. The field is cleared only after setRoom returns; if it
                    // throws, the typed digits stay.
                    store.setRoom(room)
                    onChange("")
                }
            },
            enabled = value.isNotBlank(),
        )
    }
}

/** The dialog for entering or changing your room number. */
@Composable
fun RoomDialog(store: AppStore) {
    val colors = Laundry.colors
    // Null keeps the dialog closed. An empty string opens it for a first entry, and a room opens
    // it to change that room.
    val current = store.roomDialog ?: return
    // Keyed on current, so the typed text and any error reset whenever the dialog opens for a
    // different room.
    var value by remember(current) { mutableStateOf(current) }
    var error by remember(current) { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = { store.roomDialog = null },
        title = { Text(if (current.isNotEmpty()) "Change your room" else "Your room number") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    if (current.isNotEmpty()) "An admin confirms the change."
                    else "Like 0912. Only admins see it. It tells us which floor you live on.",
                    color = colors.secondary, fontSize = 14.sp,
                )
                OutlinedTextField(
                    value = value,
                    onValueChange = {
                        value = it.filter(Char::isDigit).take(5)
                        error = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Room number") },
                    supportingText = error?.let { e -> { Text(e) } },
                    isError = error != null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = value.isNotBlank(),
                onClick = {
                    val trimmed = value.trim()
                    if (!Regex("^0?\\d{3}$").matches(trimmed)) {
                        // Only three digits with an optional leading 0 get past this: "912" and
                        // "0912" pass, while "12", "1234" and five-digit input land here.
                        error = "Write your room number, like 0912."
                    } else {
                        // The dialog closes before the save starts, so closing never waits on
                        // setRoom, and nothing here reopens it if the save fails.
                        store.roomDialog = null
                        store.launch { store.setRoom(trimmed) }
                    }
                },
            ) { Text("Save", color = colors.blue, fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = {
            TextButton(onClick = { store.roomDialog = null }) {
                // Both labels only close the dialog; neither sets roomLater.
                Text(if (current.isNotEmpty()) "Cancel" else "Later", color = colors.secondary)
            }
        },
    )
}
