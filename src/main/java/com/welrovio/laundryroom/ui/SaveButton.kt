/*
 * Turns the status dialog's field states into one map for AppStore.setStatus. The map always holds
 * kind, adds text and emoji for custom presets, and adds either trimmed from/to dates or an until
 * epoch second. The button stays disabled until a preset is chosen.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.welrovio.laundryroom.data.ProfileInfo
import com.welrovio.laundryroom.store.AppStore
import java.time.ZoneId
import java.time.ZonedDateTime

/** Builds the status map from the dialog fields, closes the dialog and saves it. */
@Composable
fun SaveButton(
    preset: ProfileInfo.Preset?,
    store: AppStore,
    onDismiss: () -> Unit,
    kind: MutableState<String>,
    text: MutableState<String>,
    emoji: MutableState<String>,
    from: MutableState<String>,
    to: MutableState<String>,
    until: MutableState<String>,
    c: LaundryColors,
) {
    TextButton(
        enabled = preset != null,
        onClick = {
            val st = mutableMapOf<String, Any>("kind" to kind.value)
            if (preset?.custom == true) {
                st["text"] = text.value
                st["emoji"] = emoji.value
            }
            if (preset?.dates == true) {
                st["from"] = from.value.trim()
                st["to"] = to.value.trim()
            } else {
                // Falls back to Europe/Stockholm when the store has no state or no time zone;
                // ZoneId.of throws on an id it cannot resolve.
                val tz = store.state?.timeZone ?: "Europe/Stockholm"
                val zone = ZoneId.of(tz)
                val now = ZonedDateTime.now(zone)
                // "today" ends at 23:59 in that zone, so at 14:00 it is 9 h 59 min ahead; any
                // other value, such as the empty chip, adds no until key.
                when (until.value) {
                    "1h" -> st["until"] = now.plusHours(1).toEpochSecond()
                    "3h" -> st["until"] = now.plusHours(3).toEpochSecond()
                    "today" ->
                        st["until"] = now.toLocalDate().atTime(23, 59).atZone(zone).toEpochSecond()
                }
            }
            onDismiss()
            store.launch { store.setStatus(st) }
        },
    ) {
        Text("Save", color = c.blue, fontWeight = FontWeight.SemiBold)
    }
}
