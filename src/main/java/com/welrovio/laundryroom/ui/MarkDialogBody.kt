package com.welrovio.laundryroom.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrovio.laundryroom.data.AdminMachine

// The mark dialog's confirm button: marks the machine for a user, a tag or
// a free-text name, depending on the current choice.
@Composable
internal fun MarkDialogConfirmButton(
    machine: AdminMachine,
    change: Boolean,
    onConfirm: (Map<String, Any>) -> Unit,
    ready: Boolean,
    choice: MutableState<String>,
    userId: MutableState<String>,
    text: MutableState<String>,
    minutes: MutableState<Int>,
    colors: LaundryColors,
) {
    TextButton(
        onClick = {
            val body = mutableMapOf<String, Any>()
            body["machine"] = machine.n
            when {
                // Exact choices are checked before the prefix test; any unmatched choice falls
                // through to a name.
                choice.value == "user" -> {
                    body["uid"] = userId.value
                }
                choice.value == "custom" -> {
                    // The typed text, trimmed, goes out as a tag.
                    body["tag"] = text.value.trim()
                }
                choice.value.startsWith("tag:") -> {
                    // A preset tag drops its prefix: "tag:towels" sends "towels".
                    body["tag"] = choice.value.removePrefix("tag:")
                }
                else -> {
                    // Any other choice sends the typed text as a name.
                    body["name"] = text.value.trim()
                }
            }
            // Only a new mark sends a duration.
            if (!change) {
                body["minutes"] = minutes.value
            }
            onConfirm(body)
        },
        enabled = ready,
    ) {
        MarkDialogButtonLabel(change, ready, colors)
    }
}
